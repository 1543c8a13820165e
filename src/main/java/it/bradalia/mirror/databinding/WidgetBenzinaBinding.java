/*
 * Turns the widget_benzina layout into typed fields. inflate builds the view tree, optionally adds
 * it to a parent, then calls bind. bind looks up each required child by id, and only when all are
 * found passes them to the private constructor. The root LinearLayout and its four children are
 * then read directly through final fields, with no further lookups.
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
 * Modello view binding per la vista del widget benzina.
 */
public final class WidgetBenzinaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contenutoBenzina;

  @NonNull
  public final ImageView imgBenzina;

  @NonNull
  public final TextView txtBenzinaFascia;

  @NonNull
  public final TextView txtBenzinaValore;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * every argument was found.
   */
  private WidgetBenzinaBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contenutoBenzina, @NonNull ImageView imgBenzina,
      @NonNull TextView txtBenzinaFascia, @NonNull TextView txtBenzinaValore) {
    this.rootView = rootView;
    this.contenutoBenzina = contenutoBenzina;
    this.imgBenzina = imgBenzina;
    this.txtBenzinaFascia = txtBenzinaFascia;
    this.txtBenzinaValore = txtBenzinaValore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetBenzinaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetBenzinaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater give the root layout params that fit that parent, while
    // attachToRoot false leaves any adding to the addView call below.
    View root = inflater.inflate(R.layout.widget_benzina, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetBenzinaBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // Lookups run in the written order, and the first one that returns null breaks out with id
    // still holding its id, so only that view is reported. For example, if both imgBenzina and
    // txtBenzinaValore are absent, the message names imgBenzina.
    missingId: {
      id = R.id.contenutoBenzina;
      LinearLayout contenutoBenzina = ViewBindings.findChildViewById(rootView, id);
      if (contenutoBenzina == null) {
        break missingId;
      }

      id = R.id.imgBenzina;
      ImageView imgBenzina = ViewBindings.findChildViewById(rootView, id);
      if (imgBenzina == null) {
        break missingId;
      }

      id = R.id.txtBenzinaFascia;
      TextView txtBenzinaFascia = ViewBindings.findChildViewById(rootView, id);
      if (txtBenzinaFascia == null) {
        break missingId;
      }

      id = R.id.txtBenzinaValore;
      TextView txtBenzinaValore = ViewBindings.findChildViewById(rootView, id);
      if (txtBenzinaValore == null) {
        break missingId;
      }

      // This point is reached only when all four lookups succeeded; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new WidgetBenzinaBinding((LinearLayout) rootView, contenutoBenzina, imgBenzina,
          txtBenzinaFascia, txtBenzinaValore);
    }
    // Turns the numeric id into its resource name, so the error names the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
