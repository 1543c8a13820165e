/*
 * Binds the widget_gomme layout, a LinearLayout root with sixteen required children, into a typed
 * object. inflate creates the tree, adds it to a parent only on request, and passes it to bind.
 * bind checks each id in turn: on the first miss it throws, and when all are present it calls the
 * private constructor. Callers then reach each child through a public final field instead of
 * repeated lookups. The fields cover layouts for the front and rear rows, two images and several
 * text views, and every one is non-null once bind returns.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Modello view binding per la vista del widget gomme.
 */
public final class WidgetGommeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contenutoGomme;

  @NonNull
  public final ImageView imgGommaAnteriore;

  @NonNull
  public final ImageView imgGommaPosteriore;

  @NonNull
  public final LinearLayout rigaAnt;

  @NonNull
  public final LinearLayout rigaAntEtichetta;

  @NonNull
  public final LinearLayout rigaAntValori;

  @NonNull
  public final LinearLayout rigaPost;

  @NonNull
  public final LinearLayout rigaPostEtichetta;

  @NonNull
  public final LinearLayout rigaPostValori;

  @NonNull
  public final TextView txtGommeAntPressione;

  @NonNull
  public final TextView txtGommeAntTemperatura;

  @NonNull
  public final TextView txtGommeAnteriore;

  @NonNull
  public final TextView txtGommeFascia;

  @NonNull
  public final TextView txtGommePostPressione;

  @NonNull
  public final TextView txtGommePostTemperatura;

  @NonNull
  public final TextView txtGommePosteriore;

  /**
   * Private and reached only from bind, which passes a child here only after its lookup succeeded;
   * each argument is copied once into a final field.
   */
  private WidgetGommeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contenutoGomme, @NonNull ImageView imgGommaAnteriore,
      @NonNull ImageView imgGommaPosteriore, @NonNull LinearLayout rigaAnt,
      @NonNull LinearLayout rigaAntEtichetta, @NonNull LinearLayout rigaAntValori,
      @NonNull LinearLayout rigaPost, @NonNull LinearLayout rigaPostEtichetta,
      @NonNull LinearLayout rigaPostValori, @NonNull TextView txtGommeAntPressione,
      @NonNull TextView txtGommeAntTemperatura, @NonNull TextView txtGommeAnteriore,
      @NonNull TextView txtGommeFascia, @NonNull TextView txtGommePostPressione,
      @NonNull TextView txtGommePostTemperatura, @NonNull TextView txtGommePosteriore) {
    this.rootView = rootView;
    this.contenutoGomme = contenutoGomme;
    this.imgGommaAnteriore = imgGommaAnteriore;
    this.imgGommaPosteriore = imgGommaPosteriore;
    this.rigaAnt = rigaAnt;
    this.rigaAntEtichetta = rigaAntEtichetta;
    this.rigaAntValori = rigaAntValori;
    this.rigaPost = rigaPost;
    this.rigaPostEtichetta = rigaPostEtichetta;
    this.rigaPostValori = rigaPostValori;
    this.txtGommeAntPressione = txtGommeAntPressione;
    this.txtGommeAntTemperatura = txtGommeAntTemperatura;
    this.txtGommeAnteriore = txtGommeAnteriore;
    this.txtGommeFascia = txtGommeFascia;
    this.txtGommePostPressione = txtGommePostPressione;
    this.txtGommePostTemperatura = txtGommePostTemperatura;
    this.txtGommePosteriore = txtGommePosteriore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received, cast when the binding was built.
    return rootView;
  }

  @NonNull
  public static WidgetGommeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root receives no layout params from a container and stays
    // unattached, so the caller is responsible for adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetGommeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root layout params suited to it, and attachToRoot is false so that
    // attaching happens only through the explicit addView when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_gomme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetGommeBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // The lookups run one after another inside a labeled block. Any null breaks out with id still
    // set to that child's id, and the code after the block reports it; with several children
    // missing, only the earliest in this order is named, such as rigaAnt before txtGommeFascia.
    missingId: {
      id = R.id.contenutoGomme;
      LinearLayout contenutoGomme = ViewBindings.findChildViewById(rootView, id);
      if (contenutoGomme == null) {
        break missingId;
      }

      id = R.id.imgGommaAnteriore;
      ImageView imgGommaAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (imgGommaAnteriore == null) {
        break missingId;
      }

      id = R.id.imgGommaPosteriore;
      ImageView imgGommaPosteriore = ViewBindings.findChildViewById(rootView, id);
      if (imgGommaPosteriore == null) {
        break missingId;
      }

      id = R.id.rigaAnt;
      LinearLayout rigaAnt = ViewBindings.findChildViewById(rootView, id);
      if (rigaAnt == null) {
        break missingId;
      }

      id = R.id.rigaAntEtichetta;
      LinearLayout rigaAntEtichetta = ViewBindings.findChildViewById(rootView, id);
      if (rigaAntEtichetta == null) {
        break missingId;
      }

      id = R.id.rigaAntValori;
      LinearLayout rigaAntValori = ViewBindings.findChildViewById(rootView, id);
      if (rigaAntValori == null) {
        break missingId;
      }

      id = R.id.rigaPost;
      LinearLayout rigaPost = ViewBindings.findChildViewById(rootView, id);
      if (rigaPost == null) {
        break missingId;
      }

      id = R.id.rigaPostEtichetta;
      LinearLayout rigaPostEtichetta = ViewBindings.findChildViewById(rootView, id);
      if (rigaPostEtichetta == null) {
        break missingId;
      }

      id = R.id.rigaPostValori;
      LinearLayout rigaPostValori = ViewBindings.findChildViewById(rootView, id);
      if (rigaPostValori == null) {
        break missingId;
      }

      // The four TextViews with pressure and temperature in their names are looked up separately
      // from their surrounding row layouts, so each must carry its own id in the layout.
      id = R.id.txtGommeAntPressione;
      TextView txtGommeAntPressione = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAntPressione == null) {
        break missingId;
      }

      id = R.id.txtGommeAntTemperatura;
      TextView txtGommeAntTemperatura = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAntTemperatura == null) {
        break missingId;
      }

      id = R.id.txtGommeAnteriore;
      TextView txtGommeAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAnteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeFascia;
      TextView txtGommeFascia = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeFascia == null) {
        break missingId;
      }

      id = R.id.txtGommePostPressione;
      TextView txtGommePostPressione = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePostPressione == null) {
        break missingId;
      }

      id = R.id.txtGommePostTemperatura;
      TextView txtGommePostTemperatura = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePostTemperatura == null) {
        break missingId;
      }

      id = R.id.txtGommePosteriore;
      TextView txtGommePosteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePosteriore == null) {
        break missingId;
      }

      // Reached only when all sixteen children were found; the cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new WidgetGommeBinding((LinearLayout) rootView, contenutoGomme, imgGommaAnteriore,
          imgGommaPosteriore, rigaAnt, rigaAntEtichetta, rigaAntValori, rigaPost,
          rigaPostEtichetta, rigaPostValori, txtGommeAntPressione, txtGommeAntTemperatura,
          txtGommeAnteriore, txtGommeFascia, txtGommePostPressione, txtGommePostTemperatura,
          txtGommePosteriore);
    }
    // getResourceName converts the failing numeric id into its resource name, making the exception
    // message point to the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
