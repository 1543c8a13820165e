/*
 * Binds the widget_cursori layout, whose root is a RiquadroCursori, to thirteen typed child views,
 * among them three SeekBars. inflate builds the tree and may attach it to a parent, then hands the
 * root to bind. bind resolves the children one id at a time and builds the instance only when none
 * is missing. Each child is exposed as a public final field set once in the private constructor,
 * so callers keep one lookup-free handle per view.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;
import it.bradalia.mirror.RiquadroCursori;

/**
 * Modello view binding per la vista del widget cursori.
 */
public final class WidgetCursoriBinding implements ViewBinding {
  /**
   * Typed as RiquadroCursori, so getRoot gives callers that class directly, without a cast.
   */
  @NonNull
  private final RiquadroCursori rootView;

  /**
   * Declared as plain View, like aloneScuro and taccaNeutro, so any view class carrying this id in
   * the layout is accepted.
   */
  @NonNull
  public final View aloneCerchio;

  @NonNull
  public final View aloneScuro;

  @NonNull
  public final ImageView btnRiduciWidget;

  @NonNull
  public final TextView btnScuroWidget;

  @NonNull
  public final FrameLayout cerchio;

  @NonNull
  public final FrameLayout cerchioChiuso;

  @NonNull
  public final LinearLayout rigaWidget;

  @NonNull
  public final LinearLayout riquadroAperto;

  @NonNull
  public final SeekBar seekAltezza;

  @NonNull
  public final SeekBar seekLarghezza;

  @NonNull
  public final SeekBar seekWidget;

  @NonNull
  public final View taccaNeutro;

  @NonNull
  public final TextView testoSparisce;

  /**
   * Private, so instances come only from bind, which passes an argument here only after its lookup
   * returned non-null.
   */
  private WidgetCursoriBinding(@NonNull RiquadroCursori rootView, @NonNull View aloneCerchio,
      @NonNull View aloneScuro, @NonNull ImageView btnRiduciWidget,
      @NonNull TextView btnScuroWidget, @NonNull FrameLayout cerchio,
      @NonNull FrameLayout cerchioChiuso, @NonNull LinearLayout rigaWidget,
      @NonNull LinearLayout riquadroAperto, @NonNull SeekBar seekAltezza,
      @NonNull SeekBar seekLarghezza, @NonNull SeekBar seekWidget, @NonNull View taccaNeutro,
      @NonNull TextView testoSparisce) {
    this.rootView = rootView;
    this.aloneCerchio = aloneCerchio;
    this.aloneScuro = aloneScuro;
    this.btnRiduciWidget = btnRiduciWidget;
    this.btnScuroWidget = btnScuroWidget;
    this.cerchio = cerchio;
    this.cerchioChiuso = cerchioChiuso;
    this.rigaWidget = rigaWidget;
    this.riquadroAperto = riquadroAperto;
    this.seekAltezza = seekAltezza;
    this.seekLarghezza = seekLarghezza;
    this.seekWidget = seekWidget;
    this.taccaNeutro = taccaNeutro;
    this.testoSparisce = testoSparisce;
  }

  @Override
  @NonNull
  public RiquadroCursori getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCursoriBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout params and nothing is
    // attached; the caller must add the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCursoriBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflated root gets matching layout params; attachToRoot
    // stays false so that adding is controlled solely by attachToParent below.
    View root = inflater.inflate(R.layout.widget_cursori, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCursoriBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // Each id is assigned before its lookup, so a break leaves id pointing at the first missing
    // child in this order. For example, if seekAltezza and testoSparisce are both missing, only
    // seekAltezza is reported, because its lookup comes earlier.
    missingId: {
      id = R.id.aloneCerchio;
      View aloneCerchio = ViewBindings.findChildViewById(rootView, id);
      if (aloneCerchio == null) {
        break missingId;
      }

      id = R.id.aloneScuro;
      View aloneScuro = ViewBindings.findChildViewById(rootView, id);
      if (aloneScuro == null) {
        break missingId;
      }

      id = R.id.btnRiduciWidget;
      ImageView btnRiduciWidget = ViewBindings.findChildViewById(rootView, id);
      if (btnRiduciWidget == null) {
        break missingId;
      }

      id = R.id.btnScuroWidget;
      TextView btnScuroWidget = ViewBindings.findChildViewById(rootView, id);
      if (btnScuroWidget == null) {
        break missingId;
      }

      id = R.id.cerchio;
      FrameLayout cerchio = ViewBindings.findChildViewById(rootView, id);
      if (cerchio == null) {
        break missingId;
      }

      id = R.id.cerchioChiuso;
      FrameLayout cerchioChiuso = ViewBindings.findChildViewById(rootView, id);
      if (cerchioChiuso == null) {
        break missingId;
      }

      id = R.id.rigaWidget;
      LinearLayout rigaWidget = ViewBindings.findChildViewById(rootView, id);
      if (rigaWidget == null) {
        break missingId;
      }

      id = R.id.riquadroAperto;
      LinearLayout riquadroAperto = ViewBindings.findChildViewById(rootView, id);
      if (riquadroAperto == null) {
        break missingId;
      }

      id = R.id.seekAltezza;
      SeekBar seekAltezza = ViewBindings.findChildViewById(rootView, id);
      if (seekAltezza == null) {
        break missingId;
      }

      id = R.id.seekLarghezza;
      SeekBar seekLarghezza = ViewBindings.findChildViewById(rootView, id);
      if (seekLarghezza == null) {
        break missingId;
      }

      id = R.id.seekWidget;
      SeekBar seekWidget = ViewBindings.findChildViewById(rootView, id);
      if (seekWidget == null) {
        break missingId;
      }

      id = R.id.taccaNeutro;
      View taccaNeutro = ViewBindings.findChildViewById(rootView, id);
      if (taccaNeutro == null) {
        break missingId;
      }

      id = R.id.testoSparisce;
      TextView testoSparisce = ViewBindings.findChildViewById(rootView, id);
      if (testoSparisce == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. The cast throws ClassCastException if
      // bind is given a root of any other type, even one whose children carry every one of these
      // ids.
      return new WidgetCursoriBinding((RiquadroCursori) rootView, aloneCerchio, aloneScuro,
          btnRiduciWidget, btnScuroWidget, cerchio, cerchioChiuso, rigaWidget, riquadroAperto,
          seekAltezza, seekLarghezza, seekWidget, taccaNeutro, testoSparisce);
    }
    // The id that caused the break is turned into its resource name so the exception says which
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
