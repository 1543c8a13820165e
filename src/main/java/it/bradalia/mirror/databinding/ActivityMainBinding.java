/*
 * Wraps the activity_main layout in one object holding a typed reference to each of its identified
 * views, so callers use fields instead of repeated id lookups. Both inflate overloads inflate the
 * layout and pass its root to bind. bind finds each required view under that root, stops and
 * throws at the first one absent, and otherwise passes them all, with the root, to the private
 * constructor. An instance therefore exists only when every view was found. Its references stay
 * fixed for its lifetime, and getRoot returns the FrameLayout root.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.AvvisoConPunta;
import it.bradalia.mirror.R;

/**
 * Holds references to views owned by the inflated hierarchy, not copies, so changes made through a
 * field show up on screen.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the ViewBinding contract
   * to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so bind accepts any view class under this id, and callers get only View
   * methods without a cast.
   */
  @NonNull
  public final View aloneContribuisci;

  @NonNull
  public final LinearLayout bloccoAggiornamento;

  @NonNull
  public final LinearLayout bloccoCondizioni;

  @NonNull
  public final LinearLayout bloccoModello;

  @NonNull
  public final LinearLayout bloccoMoto;

  @NonNull
  public final TextView btnAggiornamentoNascondi;

  @NonNull
  public final TextView btnAggiornamentoNote;

  /**
   * Each AppCompatButton field requires the layout to declare that class, or a subclass, under its
   * id; a plain Button there makes bind fail with a ClassCastException, not with the missing-view
   * message.
   */
  @NonNull
  public final AppCompatButton btnApriBluetooth;

  @NonNull
  public final AppCompatButton btnApriWifi;

  @NonNull
  public final AppCompatButton btnCambiaMoto;

  @NonNull
  public final AppCompatButton btnContribuisci;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final TextView btnModelloScegli;

  @NonNull
  public final AppCompatButton btnShareLog;

  @NonNull
  public final AppCompatButton btnStartStop;

  @NonNull
  public final AppCompatButton btnTelegram;

  @NonNull
  public final FrameLayout corniceContribuisci;

  @NonNull
  public final LinearLayout gruppoCodiceMoto;

  @NonNull
  public final LinearLayout gruppoMoto;

  @NonNull
  public final ImageView imgLogo;

  /**
   * A Spinner must sit under this id; callers supply its adapter and listeners, because bind only
   * finds the view.
   */
  @NonNull
  public final Spinner spinnerMoto;

  @NonNull
  public final TextView txtAggiornamentoTitolo;

  @NonNull
  public final TextView txtAiutoMoto;

  @NonNull
  public final TextView txtAllarmeMenu;

  /**
   * Typed as the app's own AvvisoConPunta view, so the layout must use that class under this id
   * for bind's assignment to succeed.
   */
  @NonNull
  public final AvvisoConPunta txtAvvisoRete;

  @NonNull
  public final TextView txtCodiceMoto;

  @NonNull
  public final TextView txtDettaglioBt;

  @NonNull
  public final TextView txtDettaglioWifi;

  @NonNull
  public final AvvisoConPunta txtIstruzioneMoto;

  @NonNull
  public final TextView txtModelloAvviaSpento;

  @NonNull
  public final TextView txtProva;

  @NonNull
  public final TextView txtScuroAiuto;

  @NonNull
  public final TextView txtSpuntaBt;

  @NonNull
  public final TextView txtSpuntaWifi;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtVersione;

  @NonNull
  public final LinearLayout veloInvioDiagnosi;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View aloneContribuisci,
      @NonNull LinearLayout bloccoAggiornamento, @NonNull LinearLayout bloccoCondizioni,
      @NonNull LinearLayout bloccoModello, @NonNull LinearLayout bloccoMoto,
      @NonNull TextView btnAggiornamentoNascondi, @NonNull TextView btnAggiornamentoNote,
      @NonNull AppCompatButton btnApriBluetooth, @NonNull AppCompatButton btnApriWifi,
      @NonNull AppCompatButton btnCambiaMoto, @NonNull AppCompatButton btnContribuisci,
      @NonNull TextView btnMenu, @NonNull TextView btnModelloScegli,
      @NonNull AppCompatButton btnShareLog, @NonNull AppCompatButton btnStartStop,
      @NonNull AppCompatButton btnTelegram, @NonNull FrameLayout corniceContribuisci,
      @NonNull LinearLayout gruppoCodiceMoto, @NonNull LinearLayout gruppoMoto,
      @NonNull ImageView imgLogo, @NonNull Spinner spinnerMoto,
      @NonNull TextView txtAggiornamentoTitolo, @NonNull TextView txtAiutoMoto,
      @NonNull TextView txtAllarmeMenu, @NonNull AvvisoConPunta txtAvvisoRete,
      @NonNull TextView txtCodiceMoto, @NonNull TextView txtDettaglioBt,
      @NonNull TextView txtDettaglioWifi, @NonNull AvvisoConPunta txtIstruzioneMoto,
      @NonNull TextView txtModelloAvviaSpento, @NonNull TextView txtProva,
      @NonNull TextView txtScuroAiuto, @NonNull TextView txtSpuntaBt,
      @NonNull TextView txtSpuntaWifi, @NonNull TextView txtStatus, @NonNull TextView txtVersione,
      @NonNull LinearLayout veloInvioDiagnosi) {
    // The assignments follow the parameter order, and bind must pass arguments in that same order.
    // Many parameters share the type TextView or LinearLayout, so swapping two of them still
    // compiles and wires the wrong view silently.
    this.rootView = rootView;
    this.aloneContribuisci = aloneContribuisci;
    this.bloccoAggiornamento = bloccoAggiornamento;
    this.bloccoCondizioni = bloccoCondizioni;
    this.bloccoModello = bloccoModello;
    this.bloccoMoto = bloccoMoto;
    this.btnAggiornamentoNascondi = btnAggiornamentoNascondi;
    this.btnAggiornamentoNote = btnAggiornamentoNote;
    this.btnApriBluetooth = btnApriBluetooth;
    this.btnApriWifi = btnApriWifi;
    this.btnCambiaMoto = btnCambiaMoto;
    this.btnContribuisci = btnContribuisci;
    this.btnMenu = btnMenu;
    this.btnModelloScegli = btnModelloScegli;
    this.btnShareLog = btnShareLog;
    this.btnStartStop = btnStartStop;
    this.btnTelegram = btnTelegram;
    this.corniceContribuisci = corniceContribuisci;
    this.gruppoCodiceMoto = gruppoCodiceMoto;
    this.gruppoMoto = gruppoMoto;
    this.imgLogo = imgLogo;
    this.spinnerMoto = spinnerMoto;
    this.txtAggiornamentoTitolo = txtAggiornamentoTitolo;
    this.txtAiutoMoto = txtAiutoMoto;
    this.txtAllarmeMenu = txtAllarmeMenu;
    this.txtAvvisoRete = txtAvvisoRete;
    this.txtCodiceMoto = txtCodiceMoto;
    this.txtDettaglioBt = txtDettaglioBt;
    this.txtDettaglioWifi = txtDettaglioWifi;
    this.txtIstruzioneMoto = txtIstruzioneMoto;
    this.txtModelloAvviaSpento = txtModelloAvviaSpento;
    this.txtProva = txtProva;
    this.txtScuroAiuto = txtScuroAiuto;
    this.txtSpuntaBt = txtSpuntaBt;
    this.txtSpuntaWifi = txtSpuntaWifi;
    this.txtStatus = txtStatus;
    this.txtVersione = txtVersione;
    this.veloInvioDiagnosi = veloInvioDiagnosi;
  }

  /**
   * Returns the same root instance on every call; it is the view to install as content or attach
   * to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the XML root's layout_ attributes are not turned into LayoutParams
   * until the caller adds the view somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent, the inflater builds LayoutParams for the root from that parent's type;
   * attachToParent then decides whether the root is also added to it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here. With true, LayoutInflater would return the parent rather than
    // the layout root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding the view by hand keeps the parent's LayoutParams and still yields the layout root.
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    // The same lookup runs whether or not the root was attached, so the outcome does not depend on
    // the parent.
    return bind(root);
  }

  /**
   * rootView must be the FrameLayout at the top of activity_main, since the constructor call casts
   * it. A root of any other class causes a ClassCastException after every lookup has passed.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    // A labeled block: each break skips the return at its end and lands on the throw below, and id
    // still holds the identifier that failed.
    missingId: {
      // Setting id before the lookup, not after, is what lets the error report name the view that
      // was missing.
      id = R.id.aloneContribuisci;
      // findChildViewById searches below rootView and returns a generic type. The cast to the
      // declared local type happens at this assignment, which is where a class mismatch would
      // surface.
      View aloneContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (aloneContribuisci == null) {
        break missingId;
      }

      id = R.id.bloccoAggiornamento;
      LinearLayout bloccoAggiornamento = ViewBindings.findChildViewById(rootView, id);
      if (bloccoAggiornamento == null) {
        break missingId;
      }

      id = R.id.bloccoCondizioni;
      LinearLayout bloccoCondizioni = ViewBindings.findChildViewById(rootView, id);
      if (bloccoCondizioni == null) {
        break missingId;
      }

      id = R.id.bloccoModello;
      LinearLayout bloccoModello = ViewBindings.findChildViewById(rootView, id);
      if (bloccoModello == null) {
        break missingId;
      }

      id = R.id.bloccoMoto;
      LinearLayout bloccoMoto = ViewBindings.findChildViewById(rootView, id);
      if (bloccoMoto == null) {
        break missingId;
      }

      id = R.id.btnAggiornamentoNascondi;
      TextView btnAggiornamentoNascondi = ViewBindings.findChildViewById(rootView, id);
      if (btnAggiornamentoNascondi == null) {
        break missingId;
      }

      id = R.id.btnAggiornamentoNote;
      TextView btnAggiornamentoNote = ViewBindings.findChildViewById(rootView, id);
      if (btnAggiornamentoNote == null) {
        break missingId;
      }

      id = R.id.btnApriBluetooth;
      AppCompatButton btnApriBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnApriBluetooth == null) {
        break missingId;
      }

      id = R.id.btnApriWifi;
      AppCompatButton btnApriWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnApriWifi == null) {
        break missingId;
      }

      id = R.id.btnCambiaMoto;
      AppCompatButton btnCambiaMoto = ViewBindings.findChildViewById(rootView, id);
      if (btnCambiaMoto == null) {
        break missingId;
      }

      id = R.id.btnContribuisci;
      AppCompatButton btnContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (btnContribuisci == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnModelloScegli;
      TextView btnModelloScegli = ViewBindings.findChildViewById(rootView, id);
      if (btnModelloScegli == null) {
        break missingId;
      }

      id = R.id.btnShareLog;
      AppCompatButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLog == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      AppCompatButton btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      AppCompatButton btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.corniceContribuisci;
      FrameLayout corniceContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (corniceContribuisci == null) {
        break missingId;
      }

      id = R.id.gruppoCodiceMoto;
      LinearLayout gruppoCodiceMoto = ViewBindings.findChildViewById(rootView, id);
      if (gruppoCodiceMoto == null) {
        break missingId;
      }

      id = R.id.gruppoMoto;
      LinearLayout gruppoMoto = ViewBindings.findChildViewById(rootView, id);
      if (gruppoMoto == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      // The lookups run in the order of the constructor's parameters; only the first missing view
      // is reported, even when several are absent.
      id = R.id.spinnerMoto;
      Spinner spinnerMoto = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMoto == null) {
        break missingId;
      }

      id = R.id.txtAggiornamentoTitolo;
      TextView txtAggiornamentoTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtAggiornamentoTitolo == null) {
        break missingId;
      }

      id = R.id.txtAiutoMoto;
      TextView txtAiutoMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtAiutoMoto == null) {
        break missingId;
      }

      id = R.id.txtAllarmeMenu;
      TextView txtAllarmeMenu = ViewBindings.findChildViewById(rootView, id);
      if (txtAllarmeMenu == null) {
        break missingId;
      }

      // This lookup and the one for txtIstruzioneMoto are the two that rely on the custom
      // AvvisoConPunta class being in the inflated layout.
      id = R.id.txtAvvisoRete;
      AvvisoConPunta txtAvvisoRete = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvisoRete == null) {
        break missingId;
      }

      id = R.id.txtCodiceMoto;
      TextView txtCodiceMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtCodiceMoto == null) {
        break missingId;
      }

      id = R.id.txtDettaglioBt;
      TextView txtDettaglioBt = ViewBindings.findChildViewById(rootView, id);
      if (txtDettaglioBt == null) {
        break missingId;
      }

      id = R.id.txtDettaglioWifi;
      TextView txtDettaglioWifi = ViewBindings.findChildViewById(rootView, id);
      if (txtDettaglioWifi == null) {
        break missingId;
      }

      id = R.id.txtIstruzioneMoto;
      AvvisoConPunta txtIstruzioneMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtIstruzioneMoto == null) {
        break missingId;
      }

      id = R.id.txtModelloAvviaSpento;
      TextView txtModelloAvviaSpento = ViewBindings.findChildViewById(rootView, id);
      if (txtModelloAvviaSpento == null) {
        break missingId;
      }

      id = R.id.txtProva;
      TextView txtProva = ViewBindings.findChildViewById(rootView, id);
      if (txtProva == null) {
        break missingId;
      }

      id = R.id.txtScuroAiuto;
      TextView txtScuroAiuto = ViewBindings.findChildViewById(rootView, id);
      if (txtScuroAiuto == null) {
        break missingId;
      }

      id = R.id.txtSpuntaBt;
      TextView txtSpuntaBt = ViewBindings.findChildViewById(rootView, id);
      if (txtSpuntaBt == null) {
        break missingId;
      }

      id = R.id.txtSpuntaWifi;
      TextView txtSpuntaWifi = ViewBindings.findChildViewById(rootView, id);
      if (txtSpuntaWifi == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtVersione;
      TextView txtVersione = ViewBindings.findChildViewById(rootView, id);
      if (txtVersione == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means all thirty-seven views were
      // found.
      id = R.id.veloInvioDiagnosi;
      LinearLayout veloInvioDiagnosi = ViewBindings.findChildViewById(rootView, id);
      if (veloInvioDiagnosi == null) {
        break missingId;
      }

      // Only now is rootView cast to FrameLayout; every earlier exit throws before this cast can
      // run.
      return new ActivityMainBinding((FrameLayout) rootView, aloneContribuisci,
          bloccoAggiornamento, bloccoCondizioni, bloccoModello, bloccoMoto,
          btnAggiornamentoNascondi, btnAggiornamentoNote, btnApriBluetooth, btnApriWifi,
          btnCambiaMoto, btnContribuisci, btnMenu, btnModelloScegli, btnShareLog, btnStartStop,
          btnTelegram, corniceContribuisci, gruppoCodiceMoto, gruppoMoto, imgLogo, spinnerMoto,
          txtAggiornamentoTitolo, txtAiutoMoto, txtAllarmeMenu, txtAvvisoRete, txtCodiceMoto,
          txtDettaglioBt, txtDettaglioWifi, txtIstruzioneMoto, txtModelloAvviaSpento, txtProva,
          txtScuroAiuto, txtSpuntaBt, txtSpuntaWifi, txtStatus, txtVersione, veloInvioDiagnosi);
    }
    // getResourceName gives the "package:type/entry" form. A missing bloccoCondizioni, for
    // example, reports "it.bradalia.mirror:id/bloccoCondizioni" rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException with that name appended, so it fails as soon as the binding is
    // created, not later at the first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
