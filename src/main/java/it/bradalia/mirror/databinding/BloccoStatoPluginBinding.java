/*
 * Gives typed access to the views of the blocco_stato_plugin layout: its root LinearLayout, three
 * buttons and six text views. Both inflate overloads inflate the layout, attach it to the parent
 * only when asked, and hand the root to bind. bind looks up each child by id once and stores the
 * results in final fields. If a child is missing, bind throws a NullPointerException naming the
 * first missing id.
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
 * Modello view binding per il blocco dello stato di un plugin.
 */
public final class BloccoStatoPluginBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, so callers reach the root only through the ViewBinding
   * interface.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnPluginControlla;

  @NonNull
  public final AppCompatButton btnPluginProva;

  @NonNull
  public final AppCompatButton btnPluginSblocca;

  @NonNull
  public final TextView txtPluginMessaggio;

  @NonNull
  public final TextView txtPluginMessaggioSopra;

  @NonNull
  public final TextView txtPluginRiga1;

  @NonNull
  public final TextView txtPluginRiga2;

  @NonNull
  public final TextView txtPluginServeApp;

  @NonNull
  public final TextView txtPluginSotto;

  /**
   * Only bind calls this constructor, and it does so only after every lookup has succeeded, so no
   * field is ever null.
   */
  private BloccoStatoPluginBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnPluginControlla, @NonNull AppCompatButton btnPluginProva,
      @NonNull AppCompatButton btnPluginSblocca, @NonNull TextView txtPluginMessaggio,
      @NonNull TextView txtPluginMessaggioSopra, @NonNull TextView txtPluginRiga1,
      @NonNull TextView txtPluginRiga2, @NonNull TextView txtPluginServeApp,
      @NonNull TextView txtPluginSotto) {
    this.rootView = rootView;
    this.btnPluginControlla = btnPluginControlla;
    this.btnPluginProva = btnPluginProva;
    this.btnPluginSblocca = btnPluginSblocca;
    this.txtPluginMessaggio = txtPluginMessaggio;
    this.txtPluginMessaggioSopra = txtPluginMessaggioSopra;
    this.txtPluginRiga1 = txtPluginRiga1;
    this.txtPluginRiga2 = txtPluginRiga2;
    this.txtPluginServeApp = txtPluginServeApp;
    this.txtPluginSotto = txtPluginSotto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BloccoStatoPluginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not computed against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BloccoStatoPluginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here leaves attaching to the explicit addView below, while a non-null parent
    // still supplies the layout parameters. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.blocco_stato_plugin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BloccoStatoPluginBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // Every view is looked up in this order, and id is set before each search. A break skips the
    // constructor call and jumps to the error path. For example, if btnPluginProva is absent, id
    // still holds R.id.btnPluginProva when the loop exits, so that view is the one reported, even
    // if later views are also missing.
    missingId: {
      id = R.id.btnPluginControlla;
      AppCompatButton btnPluginControlla = ViewBindings.findChildViewById(rootView, id);
      if (btnPluginControlla == null) {
        break missingId;
      }

      id = R.id.btnPluginProva;
      AppCompatButton btnPluginProva = ViewBindings.findChildViewById(rootView, id);
      if (btnPluginProva == null) {
        break missingId;
      }

      id = R.id.btnPluginSblocca;
      AppCompatButton btnPluginSblocca = ViewBindings.findChildViewById(rootView, id);
      if (btnPluginSblocca == null) {
        break missingId;
      }

      id = R.id.txtPluginMessaggio;
      TextView txtPluginMessaggio = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginMessaggio == null) {
        break missingId;
      }

      id = R.id.txtPluginMessaggioSopra;
      TextView txtPluginMessaggioSopra = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginMessaggioSopra == null) {
        break missingId;
      }

      id = R.id.txtPluginRiga1;
      TextView txtPluginRiga1 = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginRiga1 == null) {
        break missingId;
      }

      id = R.id.txtPluginRiga2;
      TextView txtPluginRiga2 = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginRiga2 == null) {
        break missingId;
      }

      id = R.id.txtPluginServeApp;
      TextView txtPluginServeApp = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginServeApp == null) {
        break missingId;
      }

      id = R.id.txtPluginSotto;
      TextView txtPluginSotto = ViewBindings.findChildViewById(rootView, id);
      if (txtPluginSotto == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new BloccoStatoPluginBinding((LinearLayout) rootView, btnPluginControlla,
          btnPluginProva, btnPluginSblocca, txtPluginMessaggio, txtPluginMessaggioSopra,
          txtPluginRiga1, txtPluginRiga2, txtPluginServeApp, txtPluginSotto);
    }
    // getResourceName returns the full package:type/entry name, which makes the missing view easy
    // to find.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
