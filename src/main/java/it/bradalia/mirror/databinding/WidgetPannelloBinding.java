/*
 * Binds the widget_pannello layout, a FrameLayout root, into typed fields: two AppCompatButtons, a
 * LinearLayout, several TextViews and the root itself under a second name. inflate creates the
 * tree, attaches it if asked, and calls bind. bind looks up each child by id, throws on the first
 * one missing, and otherwise builds the instance through the private constructor.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Modello view binding per la vista del widget pannello.
 */
public final class WidgetPannelloBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnNonOra;

  @NonNull
  public final AppCompatButton btnOscura;

  /**
   * The same object as rootView: bind does not look it up but casts the root itself, so fuori and
   * getRoot always return one FrameLayout.
   */
  @NonNull
  public final FrameLayout fuori;

  @NonNull
  public final LinearLayout widgetLuminosita;

  @NonNull
  public final TextView widgetRiga1;

  @NonNull
  public final TextView widgetSenzaAvvisi;

  @NonNull
  public final TextView widgetTitolo;

  @NonNull
  public final TextView widgetTocchiNumero;

  @NonNull
  public final TextView widgetTocchiTesto;

  @NonNull
  public final TextView widgetTocchiTitolo;

  /**
   * Private, so instances exist only through bind, which guarantees that every argument here is
   * non-null.
   */
  private WidgetPannelloBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnNonOra, @NonNull AppCompatButton btnOscura,
       @NonNull FrameLayout fuori, @NonNull LinearLayout widgetLuminosita,
      @NonNull TextView widgetRiga1, @NonNull TextView widgetSenzaAvvisi,
      @NonNull TextView widgetTitolo, @NonNull TextView widgetTocchiNumero,
      @NonNull TextView widgetTocchiTesto, @NonNull TextView widgetTocchiTitolo) {
    this.rootView = rootView;
    this.btnNonOra = btnNonOra;
    this.btnOscura = btnOscura;
    this.fuori = fuori;
    this.widgetLuminosita = widgetLuminosita;
    this.widgetRiga1 = widgetRiga1;
    this.widgetSenzaAvvisi = widgetSenzaAvvisi;
    this.widgetTitolo = widgetTitolo;
    this.widgetTocchiNumero = widgetTocchiNumero;
    this.widgetTocchiTesto = widgetTocchiTesto;
    this.widgetTocchiTitolo = widgetTocchiTitolo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPannelloBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes become no layout params and the view is
    // left unattached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPannelloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params for the root; attaching is left to the
    // addView call below, run when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_pannello, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPannelloBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // Each lookup sets id first, so when one returns null the break leaves id naming that view.
    // For example, if btnOscura and widgetTitolo are both missing, only btnOscura is reported,
    // because its lookup runs first.
    missingId: {
      id = R.id.btnNonOra;
      AppCompatButton btnNonOra = ViewBindings.findChildViewById(rootView, id);
      if (btnNonOra == null) {
        break missingId;
      }

      id = R.id.btnOscura;
      AppCompatButton btnOscura = ViewBindings.findChildViewById(rootView, id);
      if (btnOscura == null) {
        break missingId;
      }

      // fuori needs no id lookup because it is the root; the cast throws ClassCastException if the
      // root is not a FrameLayout, before the remaining lookups run.
      FrameLayout fuori = (FrameLayout) rootView;

      id = R.id.widgetLuminosita;
      LinearLayout widgetLuminosita = ViewBindings.findChildViewById(rootView, id);
      if (widgetLuminosita == null) {
        break missingId;
      }

      id = R.id.widgetRiga1;
      TextView widgetRiga1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRiga1 == null) {
        break missingId;
      }

      id = R.id.widgetSenzaAvvisi;
      TextView widgetSenzaAvvisi = ViewBindings.findChildViewById(rootView, id);
      if (widgetSenzaAvvisi == null) {
        break missingId;
      }

      id = R.id.widgetTitolo;
      TextView widgetTitolo = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitolo == null) {
        break missingId;
      }

      id = R.id.widgetTocchiNumero;
      TextView widgetTocchiNumero = ViewBindings.findChildViewById(rootView, id);
      if (widgetTocchiNumero == null) {
        break missingId;
      }

      id = R.id.widgetTocchiTesto;
      TextView widgetTocchiTesto = ViewBindings.findChildViewById(rootView, id);
      if (widgetTocchiTesto == null) {
        break missingId;
      }

      id = R.id.widgetTocchiTitolo;
      TextView widgetTocchiTitolo = ViewBindings.findChildViewById(rootView, id);
      if (widgetTocchiTitolo == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; rootView is cast again here, and fuori holds
      // that same reference.
      return new WidgetPannelloBinding((FrameLayout) rootView, btnNonOra, btnOscura,
          fuori, widgetLuminosita, widgetRiga1, widgetSenzaAvvisi, widgetTitolo,
          widgetTocchiNumero, widgetTocchiTesto, widgetTocchiTitolo);
    }
    // Converts the id of the first missing view into its resource name, so the exception message
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
