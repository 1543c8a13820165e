/*
 * Wraps the activity_permessi layout, whose root is a ScrollView, in an object with a typed field
 * per identified view. The inflate overloads inflate the layout and hand its root to bind, which
 * searches below the root for each required view and throws as soon as one is absent. It builds
 * the instance only when all are present. The root is exposed both through getRoot and as the
 * radice field.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

public final class ActivityPermessiBinding implements ViewBinding {
  /**
   * Same object as radice; getRoot exposes it under the ViewBinding contract with a ScrollView
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final AppCompatButton btnProduttore;

  @NonNull
  public final AppCompatButton btnReteTolta;

  @NonNull
  public final AppCompatButton btnTornaHome;

  @NonNull
  public final LinearLayout cartaProduttore;

  @NonNull
  public final LinearLayout cartaReteTolta;

  @NonNull
  public final LinearLayout elencoRequisiti;

  @NonNull
  public final TextView notaSchermo;

  /**
   * Not searched for: bind fills it from the root itself, so it always refers to the same object
   * that getRoot returns.
   */
  @NonNull
  public final ScrollView radice;

  @NonNull
  public final Spinner spinnerModello;

  @NonNull
  public final TextView txtIntro;

  @NonNull
  public final TextView txtProduttoreTesto;

  @NonNull
  public final TextView txtProduttoreTitolo;

  @NonNull
  public final TextView txtReteToltaPercorso;

  /**
   * Private, so only bind builds instances. Parameters of equal type, such as the TextViews, must
   * be passed in this exact order, or views are wired to the wrong fields without a compile error.
   */
  private ActivityPermessiBinding(@NonNull ScrollView rootView, @NonNull TextView btnMenu,
      @NonNull AppCompatButton btnProduttore, @NonNull AppCompatButton btnReteTolta,
      @NonNull AppCompatButton btnTornaHome, @NonNull LinearLayout cartaProduttore,
      @NonNull LinearLayout cartaReteTolta, @NonNull LinearLayout elencoRequisiti,
      @NonNull TextView notaSchermo, @NonNull ScrollView radice, @NonNull Spinner spinnerModello,
      @NonNull TextView txtIntro, @NonNull TextView txtProduttoreTesto,
      @NonNull TextView txtProduttoreTitolo, @NonNull TextView txtReteToltaPercorso) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.btnProduttore = btnProduttore;
    this.btnReteTolta = btnReteTolta;
    this.btnTornaHome = btnTornaHome;
    this.cartaProduttore = cartaProduttore;
    this.cartaReteTolta = cartaReteTolta;
    this.elencoRequisiti = elencoRequisiti;
    this.notaSchermo = notaSchermo;
    this.radice = radice;
    this.spinnerModello = spinnerModello;
    this.txtIntro = txtIntro;
    this.txtProduttoreTesto = txtProduttoreTesto;
    this.txtProduttoreTitolo = txtProduttoreTitolo;
    this.txtReteToltaPercorso = txtReteToltaPercorso;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root's layout_ attributes yield no LayoutParams here.
   */
  @NonNull
  public static ActivityPermessiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent.
   */
  @NonNull
  public static ActivityPermessiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the returned view is the ScrollView root and not the parent; attaching is
    // done separately just below.
    View root = inflater.inflate(R.layout.activity_permessi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ScrollView at the top of activity_permessi. It is cast at two points, and
   * a different root class fails with a ClassCastException.
   */
  @NonNull
  public static ActivityPermessiBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it names the view that was not found.
      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnProduttore;
      AppCompatButton btnProduttore = ViewBindings.findChildViewById(rootView, id);
      if (btnProduttore == null) {
        break missingId;
      }

      id = R.id.btnReteTolta;
      AppCompatButton btnReteTolta = ViewBindings.findChildViewById(rootView, id);
      if (btnReteTolta == null) {
        break missingId;
      }

      id = R.id.btnTornaHome;
      AppCompatButton btnTornaHome = ViewBindings.findChildViewById(rootView, id);
      if (btnTornaHome == null) {
        break missingId;
      }

      id = R.id.cartaProduttore;
      LinearLayout cartaProduttore = ViewBindings.findChildViewById(rootView, id);
      if (cartaProduttore == null) {
        break missingId;
      }

      id = R.id.cartaReteTolta;
      LinearLayout cartaReteTolta = ViewBindings.findChildViewById(rootView, id);
      if (cartaReteTolta == null) {
        break missingId;
      }

      id = R.id.elencoRequisiti;
      LinearLayout elencoRequisiti = ViewBindings.findChildViewById(rootView, id);
      if (elencoRequisiti == null) {
        break missingId;
      }

      id = R.id.notaSchermo;
      TextView notaSchermo = ViewBindings.findChildViewById(rootView, id);
      if (notaSchermo == null) {
        break missingId;
      }

      // The root carries the radice id itself, and findChildViewById looks only below the view it
      // is given, so the root is cast directly instead. This step can never break out of the
      // block.
      ScrollView radice = (ScrollView) rootView;

      id = R.id.spinnerModello;
      Spinner spinnerModello = ViewBindings.findChildViewById(rootView, id);
      if (spinnerModello == null) {
        break missingId;
      }

      id = R.id.txtIntro;
      TextView txtIntro = ViewBindings.findChildViewById(rootView, id);
      if (txtIntro == null) {
        break missingId;
      }

      id = R.id.txtProduttoreTesto;
      TextView txtProduttoreTesto = ViewBindings.findChildViewById(rootView, id);
      if (txtProduttoreTesto == null) {
        break missingId;
      }

      id = R.id.txtProduttoreTitolo;
      TextView txtProduttoreTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtProduttoreTitolo == null) {
        break missingId;
      }

      id = R.id.txtReteToltaPercorso;
      TextView txtReteToltaPercorso = ViewBindings.findChildViewById(rootView, id);
      if (txtReteToltaPercorso == null) {
        break missingId;
      }

      // rootView and radice are the same reference, passed twice so that both getRoot and the
      // field return it.
      return new ActivityPermessiBinding((ScrollView) rootView, btnMenu, btnProduttore,
          btnReteTolta, btnTornaHome, cartaProduttore, cartaReteTolta, elencoRequisiti,
          notaSchermo, radice, spinnerModello, txtIntro, txtProduttoreTesto, txtProduttoreTitolo,
          txtReteToltaPercorso);
    }
    // A missing txtIntro, for example, yields "it.bradalia.mirror:id/txtIntro", which is then
    // appended to the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
