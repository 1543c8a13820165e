/*
 * Gives typed references to the views of the activity_abbinamento_sensori layout, so callers reach
 * each view through a field instead of looking it up by id. Both inflate overloads build the view
 * tree from that layout, optionally add it to a parent, and hand the root to bind. bind looks up
 * every required child by id in a fixed order and only builds an instance when all of them are
 * found; otherwise it throws, naming the first id it could not find. The layout's root must be a
 * LinearLayout, because bind casts it and exposes it both as radice and through getRoot.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Every field is final and is set once by the private constructor, so any instance that exists
 * holds non-null references to every view it declares.
 */
public final class ActivityAbbinamentoSensoriBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View barra1;

  @NonNull
  public final View barra2;

  @NonNull
  public final View barra3;

  @NonNull
  public final ImageButton btnFreccia;

  @NonNull
  public final AppCompatButton btnPrimo;

  @NonNull
  public final AppCompatButton btnSecondo;

  @NonNull
  public final LinearLayout gruppoAttesa;

  @NonNull
  public final LinearLayout gruppoControllo;

  @NonNull
  public final LinearLayout gruppoIstruzioni;

  @NonNull
  public final LinearLayout gruppoTrovato;

  @NonNull
  public final ImageView imgMoto;

  @NonNull
  public final ImageView imgTondo;

  /**
   * Not looked up by id: bind fills it with the cast root itself, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout radice;

  @NonNull
  public final ScrollView scorrimento;

  @NonNull
  public final TextView txtAttesaValvola;

  @NonNull
  public final TextView txtAvanti;

  @NonNull
  public final TextView txtAvvicinati;

  @NonNull
  public final TextView txtControlloAnteriore;

  @NonNull
  public final TextView txtControlloAnteriorePressione;

  @NonNull
  public final TextView txtControlloPosteriore;

  @NonNull
  public final TextView txtControlloPosteriorePressione;

  @NonNull
  public final TextView txtPrimo;

  @NonNull
  public final TextView txtSecondi;

  @NonNull
  public final TextView txtSecondo;

  @NonNull
  public final TextView txtStep;

  @NonNull
  public final TextView txtTitolo;

  @NonNull
  public final TextView txtTrovatoIndirizzo;

  @NonNull
  public final TextView txtTrovatoPressione;

  @NonNull
  public final TextView txtTrovatoTemperatura;

  /**
   * Private so that instances only come from bind, which checks each argument for null before
   * calling this.
   */
  private ActivityAbbinamentoSensoriBinding(@NonNull LinearLayout rootView, @NonNull View barra1,
      @NonNull View barra2, @NonNull View barra3, @NonNull ImageButton btnFreccia,
      @NonNull AppCompatButton btnPrimo, @NonNull AppCompatButton btnSecondo,
      @NonNull LinearLayout gruppoAttesa, @NonNull LinearLayout gruppoControllo,
      @NonNull LinearLayout gruppoIstruzioni, @NonNull LinearLayout gruppoTrovato,
      @NonNull ImageView imgMoto, @NonNull ImageView imgTondo, @NonNull LinearLayout radice,
      @NonNull ScrollView scorrimento, @NonNull TextView txtAttesaValvola,
      @NonNull TextView txtAvanti, @NonNull TextView txtAvvicinati,
      @NonNull TextView txtControlloAnteriore, @NonNull TextView txtControlloAnteriorePressione,
      @NonNull TextView txtControlloPosteriore, @NonNull TextView txtControlloPosteriorePressione,
      @NonNull TextView txtPrimo, @NonNull TextView txtSecondi, @NonNull TextView txtSecondo,
      @NonNull TextView txtStep, @NonNull TextView txtTitolo, @NonNull TextView txtTrovatoIndirizzo,
      @NonNull TextView txtTrovatoPressione, @NonNull TextView txtTrovatoTemperatura) {
    this.rootView = rootView;
    this.barra1 = barra1;
    this.barra2 = barra2;
    this.barra3 = barra3;
    this.btnFreccia = btnFreccia;
    this.btnPrimo = btnPrimo;
    this.btnSecondo = btnSecondo;
    this.gruppoAttesa = gruppoAttesa;
    this.gruppoControllo = gruppoControllo;
    this.gruppoIstruzioni = gruppoIstruzioni;
    this.gruppoTrovato = gruppoTrovato;
    this.imgMoto = imgMoto;
    this.imgTondo = imgTondo;
    this.radice = radice;
    this.scorrimento = scorrimento;
    this.txtAttesaValvola = txtAttesaValvola;
    this.txtAvanti = txtAvanti;
    this.txtAvvicinati = txtAvvicinati;
    this.txtControlloAnteriore = txtControlloAnteriore;
    this.txtControlloAnteriorePressione = txtControlloAnteriorePressione;
    this.txtControlloPosteriore = txtControlloPosteriore;
    this.txtControlloPosteriorePressione = txtControlloPosteriorePressione;
    this.txtPrimo = txtPrimo;
    this.txtSecondi = txtSecondi;
    this.txtSecondo = txtSecondo;
    this.txtStep = txtStep;
    this.txtTitolo = txtTitolo;
    this.txtTrovatoIndirizzo = txtTrovatoIndirizzo;
    this.txtTrovatoPressione = txtTrovatoPressione;
    this.txtTrovatoTemperatura = txtTrovatoTemperatura;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind cast from its argument, the top of the inflated tree.
    return rootView;
  }

  @NonNull
  public static ActivityAbbinamentoSensoriBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to build layout params for the root from, and the
    // caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAbbinamentoSensoriBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be built for the root; attachment is left to
    // the check below, so the same path serves both cases.
    View root = inflater.inflate(R.layout.activity_abbinamento_sensori, parent, false);
    // Precondition: attachToParent true needs a non-null parent, because the next line calls
    // addView on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the inflated layout lacks any required view, so a layout that no longer
    // matches this class fails here, not later in callers.
    return bind(root);
  }

  @NonNull
  public static ActivityAbbinamentoSensoriBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id to report it below.
    int id;
    missingId: {
      // The id is stored before each lookup so that, after a break, it still holds the id that was
      // not found.
      id = R.id.barra1;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when nothing matches.
      View barra1 = ViewBindings.findChildViewById(rootView, id);
      if (barra1 == null) {
        break missingId;
      }

      id = R.id.barra2;
      View barra2 = ViewBindings.findChildViewById(rootView, id);
      if (barra2 == null) {
        break missingId;
      }

      id = R.id.barra3;
      View barra3 = ViewBindings.findChildViewById(rootView, id);
      if (barra3 == null) {
        break missingId;
      }

      id = R.id.btnFreccia;
      // The lookup is generic, so its result is cast to the declared type; an id that names a view
      // of another type fails with ClassCastException rather than taking the missing-view path.
      ImageButton btnFreccia = ViewBindings.findChildViewById(rootView, id);
      if (btnFreccia == null) {
        break missingId;
      }

      id = R.id.btnPrimo;
      AppCompatButton btnPrimo = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimo == null) {
        break missingId;
      }

      id = R.id.btnSecondo;
      AppCompatButton btnSecondo = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondo == null) {
        break missingId;
      }

      id = R.id.gruppoAttesa;
      LinearLayout gruppoAttesa = ViewBindings.findChildViewById(rootView, id);
      if (gruppoAttesa == null) {
        break missingId;
      }

      id = R.id.gruppoControllo;
      LinearLayout gruppoControllo = ViewBindings.findChildViewById(rootView, id);
      if (gruppoControllo == null) {
        break missingId;
      }

      id = R.id.gruppoIstruzioni;
      LinearLayout gruppoIstruzioni = ViewBindings.findChildViewById(rootView, id);
      if (gruppoIstruzioni == null) {
        break missingId;
      }

      id = R.id.gruppoTrovato;
      LinearLayout gruppoTrovato = ViewBindings.findChildViewById(rootView, id);
      if (gruppoTrovato == null) {
        break missingId;
      }

      id = R.id.imgMoto;
      ImageView imgMoto = ViewBindings.findChildViewById(rootView, id);
      if (imgMoto == null) {
        break missingId;
      }

      id = R.id.imgTondo;
      ImageView imgTondo = ViewBindings.findChildViewById(rootView, id);
      if (imgTondo == null) {
        break missingId;
      }

      // The root needs no null check, so this cast is the only way the root can fail; a
      // non-LinearLayout root throws ClassCastException here.
      LinearLayout radice = (LinearLayout) rootView;

      id = R.id.scorrimento;
      ScrollView scorrimento = ViewBindings.findChildViewById(rootView, id);
      if (scorrimento == null) {
        break missingId;
      }

      id = R.id.txtAttesaValvola;
      TextView txtAttesaValvola = ViewBindings.findChildViewById(rootView, id);
      if (txtAttesaValvola == null) {
        break missingId;
      }

      id = R.id.txtAvanti;
      TextView txtAvanti = ViewBindings.findChildViewById(rootView, id);
      if (txtAvanti == null) {
        break missingId;
      }

      id = R.id.txtAvvicinati;
      TextView txtAvvicinati = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvicinati == null) {
        break missingId;
      }

      id = R.id.txtControlloAnteriore;
      TextView txtControlloAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtControlloAnteriore == null) {
        break missingId;
      }

      id = R.id.txtControlloAnteriorePressione;
      TextView txtControlloAnteriorePressione = ViewBindings.findChildViewById(rootView, id);
      if (txtControlloAnteriorePressione == null) {
        break missingId;
      }

      id = R.id.txtControlloPosteriore;
      TextView txtControlloPosteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtControlloPosteriore == null) {
        break missingId;
      }

      id = R.id.txtControlloPosteriorePressione;
      TextView txtControlloPosteriorePressione = ViewBindings.findChildViewById(rootView, id);
      if (txtControlloPosteriorePressione == null) {
        break missingId;
      }

      id = R.id.txtPrimo;
      TextView txtPrimo = ViewBindings.findChildViewById(rootView, id);
      if (txtPrimo == null) {
        break missingId;
      }

      id = R.id.txtSecondi;
      TextView txtSecondi = ViewBindings.findChildViewById(rootView, id);
      if (txtSecondi == null) {
        break missingId;
      }

      id = R.id.txtSecondo;
      TextView txtSecondo = ViewBindings.findChildViewById(rootView, id);
      if (txtSecondo == null) {
        break missingId;
      }

      id = R.id.txtStep;
      TextView txtStep = ViewBindings.findChildViewById(rootView, id);
      if (txtStep == null) {
        break missingId;
      }

      id = R.id.txtTitolo;
      TextView txtTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtTitolo == null) {
        break missingId;
      }

      id = R.id.txtTrovatoIndirizzo;
      TextView txtTrovatoIndirizzo = ViewBindings.findChildViewById(rootView, id);
      if (txtTrovatoIndirizzo == null) {
        break missingId;
      }

      id = R.id.txtTrovatoPressione;
      TextView txtTrovatoPressione = ViewBindings.findChildViewById(rootView, id);
      if (txtTrovatoPressione == null) {
        break missingId;
      }

      id = R.id.txtTrovatoTemperatura;
      TextView txtTrovatoTemperatura = ViewBindings.findChildViewById(rootView, id);
      if (txtTrovatoTemperatura == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; the root is passed twice, once as
      // rootView and once as radice.
      return new ActivityAbbinamentoSensoriBinding((LinearLayout) rootView, barra1, barra2, barra3,
          btnFreccia, btnPrimo, btnSecondo, gruppoAttesa, gruppoControllo, gruppoIstruzioni,
          gruppoTrovato, imgMoto, imgTondo, radice, scorrimento, txtAttesaValvola, txtAvanti,
          txtAvvicinati, txtControlloAnteriore, txtControlloAnteriorePressione,
          txtControlloPosteriore, txtControlloPosteriorePressione, txtPrimo, txtSecondi, txtSecondo,
          txtStep, txtTitolo, txtTrovatoIndirizzo, txtTrovatoPressione, txtTrovatoTemperatura);
    }
    // Runs only after a break, with id holding the first id not found; e.g. if every view down to
    // txtTitolo was found but txtTrovatoIndirizzo was not, id is R.id.txtTrovatoIndirizzo and this
    // yields a name ending in ":id/txtTrovatoIndirizzo".
    String missingId = rootView.getResources().getResourceName(id);
    // The full resource name goes into the message, so a crash report names the exact view the
    // layout lacks; views after the missing one are never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
