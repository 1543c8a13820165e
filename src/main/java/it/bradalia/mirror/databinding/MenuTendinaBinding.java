/*
 * Binds the drop-down menu layout R.layout.menu_tendina to typed fields. inflate builds the view
 * tree and passes it to bind. bind looks up each of the eleven TextViews by id and hands them,
 * with the root, to the private constructor. A caller either gets a binding with every field set,
 * or a NullPointerException naming the first id that was not found, in lookup order. The root must
 * be a LinearLayout, because bind casts it to that class.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Modello view binding per il menu a tendina.
 */
public final class MenuTendinaBinding implements ViewBinding {
  /**
   * Returned only through getRoot. It is typed LinearLayout because bind casts the inflated root
   * to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView allarmePermessi;

  @NonNull
  public final TextView bollinoPlugin;

  @NonNull
  public final TextView spuntaHome;

  @NonNull
  public final TextView spuntaPermessi;

  @NonNull
  public final TextView spuntaPlugin;

  @NonNull
  public final TextView voceHome;

  @NonNull
  public final TextView voceLingua;

  @NonNull
  public final TextView vocePermessi;

  @NonNull
  public final TextView vocePlugin;

  @NonNull
  public final TextView vocePrecedenti;

  @NonNull
  public final TextView voceSupporto;

  /**
   * Private, so every instance comes from bind, which has already checked that each view exists.
   * The constructor only stores the references.
   */
  private MenuTendinaBinding(@NonNull LinearLayout rootView, @NonNull TextView allarmePermessi,
      @NonNull TextView bollinoPlugin, @NonNull TextView spuntaHome,
      @NonNull TextView spuntaPermessi, @NonNull TextView spuntaPlugin, @NonNull TextView voceHome,
      @NonNull TextView voceLingua, @NonNull TextView vocePermessi, @NonNull TextView vocePlugin,
      @NonNull TextView vocePrecedenti, @NonNull TextView voceSupporto) {
    this.rootView = rootView;
    this.allarmePermessi = allarmePermessi;
    this.bollinoPlugin = bollinoPlugin;
    this.spuntaHome = spuntaHome;
    this.spuntaPermessi = spuntaPermessi;
    this.spuntaPlugin = spuntaPlugin;
    this.voceHome = voceHome;
    this.voceLingua = voceLingua;
    this.vocePermessi = vocePermessi;
    this.vocePlugin = vocePlugin;
    this.vocePrecedenti = vocePrecedenti;
    this.voceSupporto = voceSupporto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The layout params on the XML root are therefore
   * not resolved against any parent.
   */
  @NonNull
  public static MenuTendinaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent to true requires a non-null parent, because parent.addView runs on it
   * directly.
   */
  @NonNull
  public static MenuTendinaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached, and attaching is done by hand. With attach true,
    // inflate would return the parent rather than the layout's root, and bind needs that root.
    View root = inflater.inflate(R.layout.menu_tendina, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in a fixed order, from allarmePermessi to voceSupporto, among rootView's
   * descendants. The labelled block lets each failed lookup skip the return and reach the shared
   * throw, with id still holding the missing view's id.
   */
  @NonNull
  public static MenuTendinaBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    missingId: {
      id = R.id.allarmePermessi;
      TextView allarmePermessi = ViewBindings.findChildViewById(rootView, id);
      if (allarmePermessi == null) {
        break missingId;
      }

      id = R.id.bollinoPlugin;
      TextView bollinoPlugin = ViewBindings.findChildViewById(rootView, id);
      if (bollinoPlugin == null) {
        break missingId;
      }

      id = R.id.spuntaHome;
      TextView spuntaHome = ViewBindings.findChildViewById(rootView, id);
      if (spuntaHome == null) {
        break missingId;
      }

      id = R.id.spuntaPermessi;
      TextView spuntaPermessi = ViewBindings.findChildViewById(rootView, id);
      if (spuntaPermessi == null) {
        break missingId;
      }

      id = R.id.spuntaPlugin;
      TextView spuntaPlugin = ViewBindings.findChildViewById(rootView, id);
      if (spuntaPlugin == null) {
        break missingId;
      }

      id = R.id.voceHome;
      TextView voceHome = ViewBindings.findChildViewById(rootView, id);
      if (voceHome == null) {
        break missingId;
      }

      id = R.id.voceLingua;
      TextView voceLingua = ViewBindings.findChildViewById(rootView, id);
      if (voceLingua == null) {
        break missingId;
      }

      id = R.id.vocePermessi;
      TextView vocePermessi = ViewBindings.findChildViewById(rootView, id);
      if (vocePermessi == null) {
        break missingId;
      }

      id = R.id.vocePlugin;
      TextView vocePlugin = ViewBindings.findChildViewById(rootView, id);
      if (vocePlugin == null) {
        break missingId;
      }

      id = R.id.vocePrecedenti;
      TextView vocePrecedenti = ViewBindings.findChildViewById(rootView, id);
      if (vocePrecedenti == null) {
        break missingId;
      }

      id = R.id.voceSupporto;
      TextView voceSupporto = ViewBindings.findChildViewById(rootView, id);
      if (voceSupporto == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. A layout whose root is not a LinearLayout
      // fails here with ClassCastException.
      return new MenuTendinaBinding((LinearLayout) rootView, allarmePermessi, bollinoPlugin,
          spuntaHome, spuntaPermessi, spuntaPlugin, voceHome, voceLingua, vocePermessi, vocePlugin,
          vocePrecedenti, voceSupporto);
    }
    // Example: if spuntaPlugin is absent, id was last set to R.id.spuntaPlugin. getResourceName
    // then gives its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no try block. BindingTest inflates every layout and relies on
    // this throw to catch a view that is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
