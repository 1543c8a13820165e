/*
 * Binds one row of the requirements list, R.layout.riga_requisito. inflate builds the row and bind
 * fetches the button btnSistema and three TextViews by id, then hands them with the LinearLayout
 * root to the private constructor. A row missing any of the four views makes bind throw
 * NullPointerException with that view's resource name. A returned binding therefore has every
 * field set.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Modello view binding per una riga dell'elenco dei requisiti.
 */
public final class RigaRequisitoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The generic lookup result is assigned to AppCompatButton. A different widget class under
   * btnSistema therefore fails in bind with ClassCastException, not later.
   */
  @NonNull
  public final AppCompatButton btnSistema;

  @NonNull
  public final TextView txtPerche;

  @NonNull
  public final TextView txtSegno;

  @NonNull
  public final TextView txtTitolo;

  private RigaRequisitoBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton btnSistema,
      @NonNull TextView txtPerche, @NonNull TextView txtSegno, @NonNull TextView txtTitolo) {
    this.rootView = rootView;
    this.btnSistema = btnSistema;
    this.txtPerche = txtPerche;
    this.txtSegno = txtSegno;
    this.txtTitolo = txtTitolo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RigaRequisitoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and then adds the root by hand, so bind always receives the row's own root.
   * A true attachToParent needs a non-null parent.
   */
  @NonNull
  public static RigaRequisitoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.riga_requisito, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RigaRequisitoBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // Each failed lookup breaks out here with id naming the absent view. Lookup order decides
    // which id is reported when several are missing.
    missingId: {
      id = R.id.btnSistema;
      AppCompatButton btnSistema = ViewBindings.findChildViewById(rootView, id);
      if (btnSistema == null) {
        break missingId;
      }

      id = R.id.txtPerche;
      TextView txtPerche = ViewBindings.findChildViewById(rootView, id);
      if (txtPerche == null) {
        break missingId;
      }

      id = R.id.txtSegno;
      TextView txtSegno = ViewBindings.findChildViewById(rootView, id);
      if (txtSegno == null) {
        break missingId;
      }

      id = R.id.txtTitolo;
      TextView txtTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtTitolo == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. The cast requires the row's root to be a
      // LinearLayout.
      return new RigaRequisitoBinding((LinearLayout) rootView, btnSistema, txtPerche, txtSegno,
          txtTitolo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
