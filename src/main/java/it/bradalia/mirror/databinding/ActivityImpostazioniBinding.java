/*
 * Holds a typed reference to each view with an id in the activity_impostazioni layout, plus nested
 * bindings for included sub-layouts. inflate builds the layout from R.layout.activity_impostazioni
 * and hands its root to bind, which searches the root's descendants for each id in a fixed order,
 * wraps included views in their own binding classes, and calls the private constructor only once
 * every lookup has succeeded. The first missing id stops the search and raises a
 * NullPointerException naming it, so a layout edit that drops or renames a view fails when the
 * screen is bound rather than when the view is first used. The root must be a ScrollView and is
 * stored twice, as rootView and as radice.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/**
 * Modello view binding per la schermata delle impostazioni dei plugin.
 */
public final class ActivityImpostazioniBinding implements ViewBinding {
  /**
   * The inflated root: getRoot returns it, and bind passes the same object as radice, so the two
   * fields always point at one ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout avvisoGomme;

  @NonNull
  public final LinearLayout avvisoGommePermesso;

  /**
   * Typed TextView: each field type follows the view class expected for the id, and bind fails
   * with ClassCastException if the layout puts an unrelated class there.
   */
  @NonNull
  public final TextView btnBenzinaKm;

  @NonNull
  public final TextView btnBenzinaMiglia;

  /**
   * AppCompatButton, not the framework Button: the layout must use this class or a subclass for
   * the cast in bind to pass.
   */
  @NonNull
  public final AppCompatButton btnGommeAbbina;

  @NonNull
  public final TextView btnGommeBar;

  @NonNull
  public final TextView btnGommeCelsius;

  @NonNull
  public final TextView btnGommeFahrenheit;

  @NonNull
  public final TextView btnGommePsi;

  @NonNull
  public final AppCompatButton btnGommeRifai;

  @NonNull
  public final LinearLayout btnImpostazioniAvviso;

  /**
   * Typed LinearLayout despite the btn prefix: the type comes from the layout, not from the name.
   */
  @NonNull
  public final LinearLayout btnImpostazioniBenzina;

  @NonNull
  public final LinearLayout btnImpostazioniGomme;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final TextView btnUnitaKm;

  @NonNull
  public final TextView btnUnitaMiglia;

  @NonNull
  public final LinearLayout contenitoreNuovi;

  /**
   * FrameLayout fields: a different container class for these ids would fail the cast during bind.
   */
  @NonNull
  public final FrameLayout corniceAvviso;

  @NonNull
  public final FrameLayout corniceBenzina;

  @NonNull
  public final FrameLayout corniceGomme;

  @NonNull
  public final LinearLayout corpoAvviso;

  @NonNull
  public final LinearLayout corpoBenzina;

  @NonNull
  public final LinearLayout corpoGomme;

  /**
   * ImageView fields, found and cast like the rest; the binding sets no image on them.
   */
  @NonNull
  public final ImageView frecciaAvviso;

  @NonNull
  public final ImageView frecciaBenzina;

  @NonNull
  public final ImageView frecciaGomme;

  @NonNull
  public final LinearLayout intestazioneAvviso;

  @NonNull
  public final LinearLayout intestazioneBenzina;

  @NonNull
  public final LinearLayout intestazioneGomme;

  /**
   * Legend copies of the fuel widget, each a nested binding wrapped around the view with its id,
   * so their inner views are reached through the nested object rather than as fields of this
   * class.
   */
  @NonNull
  public final WidgetBenzinaBinding legendaBenzinaCalcolo;

  @NonNull
  public final WidgetBenzinaBinding legendaBenzinaValore;

  @NonNull
  public final WidgetBenzinaBinding legendaBenzinaVecchio;

  /**
   * Four legend copies of the tyre widget, held the same way; each copy has its own binding object
   * built on its own view.
   */
  @NonNull
  public final WidgetGommeBinding legendaGommeAllarme;

  @NonNull
  public final WidgetGommeBinding legendaGommeValore;

  @NonNull
  public final WidgetGommeBinding legendaGommeVecchio;

  @NonNull
  public final WidgetGommeBinding legendaGommeVuoto;

  /**
   * The same ScrollView as rootView, not a separate lookup; see bind.
   */
  @NonNull
  public final ScrollView radice;

  @NonNull
  public final LinearLayout rigaInterruttoreGomme;

  @NonNull
  public final LinearLayout riquadroAvviso;

  @NonNull
  public final LinearLayout riquadroBenzina;

  @NonNull
  public final LinearLayout riquadroGomme;

  @NonNull
  public final LinearLayout riquadroGommeSensori;

  /**
   * Six tyre sliders and the shared threshold slider; this class sets no range or listener on them
   * and only holds the references.
   */
  @NonNull
  public final SeekBar seekGommeAntMax;

  @NonNull
  public final SeekBar seekGommeAntMin;

  @NonNull
  public final SeekBar seekGommeAntTemp;

  @NonNull
  public final SeekBar seekGommePostMax;

  @NonNull
  public final SeekBar seekGommePostMin;

  @NonNull
  public final SeekBar seekGommePostTemp;

  @NonNull
  public final SeekBar seekSoglia;

  /**
   * Status blocks of the three plugins, nested bindings like the legends.
   */
  @NonNull
  public final BloccoStatoPluginBinding statoAvviso;

  @NonNull
  public final BloccoStatoPluginBinding statoBenzina;

  @NonNull
  public final BloccoStatoPluginBinding statoGomme;

  /**
   * Per-plugin switches typed as SwitchCompat, so the layout must use that class or a subclass.
   */
  @NonNull
  public final SwitchCompat swAvviso;

  @NonNull
  public final SwitchCompat swBenzina;

  @NonNull
  public final SwitchCompat swGomme;

  /**
   * The remaining fields are TextView references found by id; no text is set on them here.
   */
  @NonNull
  public final TextView txtAvvisoGommeTesto;

  @NonNull
  public final TextView txtAvvisoGommeTitolo;

  @NonNull
  public final TextView txtCursoreAiuto;

  @NonNull
  public final TextView txtGommeAbbinamento;

  @NonNull
  public final TextView txtGommeAntMax;

  @NonNull
  public final TextView txtGommeAntMin;

  @NonNull
  public final TextView txtGommeAntTemp;

  @NonNull
  public final TextView txtGommeDaAbbinare;

  @NonNull
  public final TextView txtGommePermessoTesto;

  @NonNull
  public final TextView txtGommePermessoTitolo;

  @NonNull
  public final TextView txtGommePostMax;

  @NonNull
  public final TextView txtGommePostMin;

  @NonNull
  public final TextView txtGommePostTemp;

  @NonNull
  public final TextView txtGommeQuandoAnteriore;

  @NonNull
  public final TextView txtGommeQuandoPosteriore;

  @NonNull
  public final TextView txtGommeSensoreAnteriore;

  @NonNull
  public final TextView txtGommeSensorePosteriore;

  @NonNull
  public final TextView txtGommeSoloQuesti;

  @NonNull
  public final TextView txtGommeVoltAnteriore;

  @NonNull
  public final TextView txtGommeVoltPosteriore;

  @NonNull
  public final TextView txtImpostazioniAvviso;

  @NonNull
  public final TextView txtImpostazioniBenzina;

  @NonNull
  public final TextView txtImpostazioniGomme;

  @NonNull
  public final TextView txtNessunPlugin;

  @NonNull
  public final TextView txtRiassuntoAvviso;

  @NonNull
  public final TextView txtRiassuntoBenzina;

  @NonNull
  public final TextView txtRiassuntoGomme;

  @NonNull
  public final TextView txtSoglia;

  @NonNull
  public final TextView txtSogliaMassima;

  @NonNull
  public final TextView txtSogliaMinima;

  @NonNull
  public final TextView txtStatoAvviso;

  @NonNull
  public final TextView txtStatoBenzina;

  @NonNull
  public final TextView txtStatoGomme;

  @NonNull
  public final TextView txtTitoloAvviso;

  @NonNull
  public final TextView txtTitoloBenzina;

  @NonNull
  public final TextView txtTitoloGomme;

  private ActivityImpostazioniBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout avvisoGomme, @NonNull LinearLayout avvisoGommePermesso,
      @NonNull TextView btnBenzinaKm, @NonNull TextView btnBenzinaMiglia,
      @NonNull AppCompatButton btnGommeAbbina, @NonNull TextView btnGommeBar,
      @NonNull TextView btnGommeCelsius, @NonNull TextView btnGommeFahrenheit,
      @NonNull TextView btnGommePsi, @NonNull AppCompatButton btnGommeRifai,
      @NonNull LinearLayout btnImpostazioniAvviso, @NonNull LinearLayout btnImpostazioniBenzina,
      @NonNull LinearLayout btnImpostazioniGomme, @NonNull TextView btnMenu,
      @NonNull TextView btnUnitaKm, @NonNull TextView btnUnitaMiglia,
      @NonNull LinearLayout contenitoreNuovi, @NonNull FrameLayout corniceAvviso,
      @NonNull FrameLayout corniceBenzina, @NonNull FrameLayout corniceGomme,
      @NonNull LinearLayout corpoAvviso, @NonNull LinearLayout corpoBenzina,
      @NonNull LinearLayout corpoGomme, @NonNull ImageView frecciaAvviso,
      @NonNull ImageView frecciaBenzina, @NonNull ImageView frecciaGomme,
      @NonNull LinearLayout intestazioneAvviso, @NonNull LinearLayout intestazioneBenzina,
      @NonNull LinearLayout intestazioneGomme, @NonNull WidgetBenzinaBinding legendaBenzinaCalcolo,
      @NonNull WidgetBenzinaBinding legendaBenzinaValore,
      @NonNull WidgetBenzinaBinding legendaBenzinaVecchio,
      @NonNull WidgetGommeBinding legendaGommeAllarme,
      @NonNull WidgetGommeBinding legendaGommeValore,
      @NonNull WidgetGommeBinding legendaGommeVecchio,
      @NonNull WidgetGommeBinding legendaGommeVuoto, @NonNull ScrollView radice,
      @NonNull LinearLayout rigaInterruttoreGomme, @NonNull LinearLayout riquadroAvviso,
      @NonNull LinearLayout riquadroBenzina, @NonNull LinearLayout riquadroGomme,
      @NonNull LinearLayout riquadroGommeSensori, @NonNull SeekBar seekGommeAntMax,
      @NonNull SeekBar seekGommeAntMin, @NonNull SeekBar seekGommeAntTemp,
      @NonNull SeekBar seekGommePostMax, @NonNull SeekBar seekGommePostMin,
      @NonNull SeekBar seekGommePostTemp, @NonNull SeekBar seekSoglia,
      @NonNull BloccoStatoPluginBinding statoAvviso, @NonNull BloccoStatoPluginBinding statoBenzina,
      @NonNull BloccoStatoPluginBinding statoGomme, @NonNull SwitchCompat swAvviso,
      @NonNull SwitchCompat swBenzina, @NonNull SwitchCompat swGomme,
      @NonNull TextView txtAvvisoGommeTesto, @NonNull TextView txtAvvisoGommeTitolo,
      @NonNull TextView txtCursoreAiuto, @NonNull TextView txtGommeAbbinamento,
      @NonNull TextView txtGommeAntMax, @NonNull TextView txtGommeAntMin,
      @NonNull TextView txtGommeAntTemp, @NonNull TextView txtGommeDaAbbinare,
      @NonNull TextView txtGommePermessoTesto, @NonNull TextView txtGommePermessoTitolo,
      @NonNull TextView txtGommePostMax, @NonNull TextView txtGommePostMin,
      @NonNull TextView txtGommePostTemp, @NonNull TextView txtGommeQuandoAnteriore,
      @NonNull TextView txtGommeQuandoPosteriore, @NonNull TextView txtGommeSensoreAnteriore,
      @NonNull TextView txtGommeSensorePosteriore, @NonNull TextView txtGommeSoloQuesti,
      @NonNull TextView txtGommeVoltAnteriore, @NonNull TextView txtGommeVoltPosteriore,
      @NonNull TextView txtImpostazioniAvviso, @NonNull TextView txtImpostazioniBenzina,
      @NonNull TextView txtImpostazioniGomme, @NonNull TextView txtNessunPlugin,
      @NonNull TextView txtRiassuntoAvviso, @NonNull TextView txtRiassuntoBenzina,
      @NonNull TextView txtRiassuntoGomme, @NonNull TextView txtSoglia,
      @NonNull TextView txtSogliaMassima, @NonNull TextView txtSogliaMinima,
      @NonNull TextView txtStatoAvviso, @NonNull TextView txtStatoBenzina,
      @NonNull TextView txtStatoGomme, @NonNull TextView txtTitoloAvviso,
      @NonNull TextView txtTitoloBenzina, @NonNull TextView txtTitoloGomme) {
    // Assignments follow parameter order, and bind passes its arguments by position: two
    // parameters of one type, such as the many TextView ones, can trade places in that call
    // without a compile error and would then attach each name to the other view.
    this.rootView = rootView;
    this.avvisoGomme = avvisoGomme;
    this.avvisoGommePermesso = avvisoGommePermesso;
    this.btnBenzinaKm = btnBenzinaKm;
    this.btnBenzinaMiglia = btnBenzinaMiglia;
    this.btnGommeAbbina = btnGommeAbbina;
    this.btnGommeBar = btnGommeBar;
    this.btnGommeCelsius = btnGommeCelsius;
    this.btnGommeFahrenheit = btnGommeFahrenheit;
    this.btnGommePsi = btnGommePsi;
    this.btnGommeRifai = btnGommeRifai;
    this.btnImpostazioniAvviso = btnImpostazioniAvviso;
    this.btnImpostazioniBenzina = btnImpostazioniBenzina;
    this.btnImpostazioniGomme = btnImpostazioniGomme;
    this.btnMenu = btnMenu;
    this.btnUnitaKm = btnUnitaKm;
    this.btnUnitaMiglia = btnUnitaMiglia;
    this.contenitoreNuovi = contenitoreNuovi;
    this.corniceAvviso = corniceAvviso;
    this.corniceBenzina = corniceBenzina;
    this.corniceGomme = corniceGomme;
    this.corpoAvviso = corpoAvviso;
    this.corpoBenzina = corpoBenzina;
    this.corpoGomme = corpoGomme;
    this.frecciaAvviso = frecciaAvviso;
    this.frecciaBenzina = frecciaBenzina;
    this.frecciaGomme = frecciaGomme;
    this.intestazioneAvviso = intestazioneAvviso;
    this.intestazioneBenzina = intestazioneBenzina;
    this.intestazioneGomme = intestazioneGomme;
    this.legendaBenzinaCalcolo = legendaBenzinaCalcolo;
    this.legendaBenzinaValore = legendaBenzinaValore;
    this.legendaBenzinaVecchio = legendaBenzinaVecchio;
    this.legendaGommeAllarme = legendaGommeAllarme;
    this.legendaGommeValore = legendaGommeValore;
    this.legendaGommeVecchio = legendaGommeVecchio;
    this.legendaGommeVuoto = legendaGommeVuoto;
    this.radice = radice;
    this.rigaInterruttoreGomme = rigaInterruttoreGomme;
    this.riquadroAvviso = riquadroAvviso;
    this.riquadroBenzina = riquadroBenzina;
    this.riquadroGomme = riquadroGomme;
    this.riquadroGommeSensori = riquadroGommeSensori;
    this.seekGommeAntMax = seekGommeAntMax;
    this.seekGommeAntMin = seekGommeAntMin;
    this.seekGommeAntTemp = seekGommeAntTemp;
    this.seekGommePostMax = seekGommePostMax;
    this.seekGommePostMin = seekGommePostMin;
    this.seekGommePostTemp = seekGommePostTemp;
    this.seekSoglia = seekSoglia;
    this.statoAvviso = statoAvviso;
    this.statoBenzina = statoBenzina;
    this.statoGomme = statoGomme;
    this.swAvviso = swAvviso;
    this.swBenzina = swBenzina;
    this.swGomme = swGomme;
    this.txtAvvisoGommeTesto = txtAvvisoGommeTesto;
    this.txtAvvisoGommeTitolo = txtAvvisoGommeTitolo;
    this.txtCursoreAiuto = txtCursoreAiuto;
    this.txtGommeAbbinamento = txtGommeAbbinamento;
    this.txtGommeAntMax = txtGommeAntMax;
    this.txtGommeAntMin = txtGommeAntMin;
    this.txtGommeAntTemp = txtGommeAntTemp;
    this.txtGommeDaAbbinare = txtGommeDaAbbinare;
    this.txtGommePermessoTesto = txtGommePermessoTesto;
    this.txtGommePermessoTitolo = txtGommePermessoTitolo;
    this.txtGommePostMax = txtGommePostMax;
    this.txtGommePostMin = txtGommePostMin;
    this.txtGommePostTemp = txtGommePostTemp;
    this.txtGommeQuandoAnteriore = txtGommeQuandoAnteriore;
    this.txtGommeQuandoPosteriore = txtGommeQuandoPosteriore;
    this.txtGommeSensoreAnteriore = txtGommeSensoreAnteriore;
    this.txtGommeSensorePosteriore = txtGommeSensorePosteriore;
    this.txtGommeSoloQuesti = txtGommeSoloQuesti;
    this.txtGommeVoltAnteriore = txtGommeVoltAnteriore;
    this.txtGommeVoltPosteriore = txtGommeVoltPosteriore;
    this.txtImpostazioniAvviso = txtImpostazioniAvviso;
    this.txtImpostazioniBenzina = txtImpostazioniBenzina;
    this.txtImpostazioniGomme = txtImpostazioniGomme;
    this.txtNessunPlugin = txtNessunPlugin;
    this.txtRiassuntoAvviso = txtRiassuntoAvviso;
    this.txtRiassuntoBenzina = txtRiassuntoBenzina;
    this.txtRiassuntoGomme = txtRiassuntoGomme;
    this.txtSoglia = txtSoglia;
    this.txtSogliaMassima = txtSogliaMassima;
    this.txtSogliaMinima = txtSogliaMinima;
    this.txtStatoAvviso = txtStatoAvviso;
    this.txtStatoBenzina = txtStatoBenzina;
    this.txtStatoGomme = txtStatoGomme;
    this.txtTitoloAvviso = txtTitoloAvviso;
    this.txtTitoloBenzina = txtTitoloBenzina;
    this.txtTitoloGomme = txtTitoloGomme;
  }

  /**
   * Narrowed from View to ScrollView, so callers get scroll methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImpostazioniBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the layout root's layout_ attributes have no parent to build LayoutParams
    // from, so they are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImpostazioniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so inflate returns the layout root itself rather
    // than the parent, which is what bind needs; a non-null parent still supplies LayoutParams,
    // and attaching happens next, by hand.
    View root = inflater.inflate(R.layout.activity_impostazioni, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; a null parent here throws
      // NullPointerException before any binding is made.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every id must be found among rootView's descendants and rootView must be a ScrollView;
   * otherwise this throws instead of returning a partial binding.
   */
  @NonNull
  public static ActivityImpostazioniBinding bind(@NonNull View rootView) {
    // On a missing child view, id keeps that view's id for the error message.
    int id;
    // A labeled block: each failed lookup breaks out of it, skips the return at its end and falls
    // through to the error after it. Example: with btnMenu missing, the break runs while id is
    // R.id.btnMenu and no later lookup is tried.
    missingId: {
      id = R.id.avvisoGomme;
      // findChildViewById searches only below rootView, never rootView itself, and the result is
      // cast to the declared type: a view with this id but of an unrelated class raises
      // ClassCastException here, not the missing-view error.
      LinearLayout avvisoGomme = ViewBindings.findChildViewById(rootView, id);
      if (avvisoGomme == null) {
        break missingId;
      }

      id = R.id.avvisoGommePermesso;
      LinearLayout avvisoGommePermesso = ViewBindings.findChildViewById(rootView, id);
      if (avvisoGommePermesso == null) {
        break missingId;
      }

      // Lookups go in alphabetical order of id name, so when several views are missing the one
      // reported is the first in that order.
      id = R.id.btnBenzinaKm;
      TextView btnBenzinaKm = ViewBindings.findChildViewById(rootView, id);
      if (btnBenzinaKm == null) {
        break missingId;
      }

      id = R.id.btnBenzinaMiglia;
      TextView btnBenzinaMiglia = ViewBindings.findChildViewById(rootView, id);
      if (btnBenzinaMiglia == null) {
        break missingId;
      }

      id = R.id.btnGommeAbbina;
      // Checked as AppCompatButton; a framework Button with this id would fail the cast.
      AppCompatButton btnGommeAbbina = ViewBindings.findChildViewById(rootView, id);
      if (btnGommeAbbina == null) {
        break missingId;
      }

      id = R.id.btnGommeBar;
      TextView btnGommeBar = ViewBindings.findChildViewById(rootView, id);
      if (btnGommeBar == null) {
        break missingId;
      }

      id = R.id.btnGommeCelsius;
      TextView btnGommeCelsius = ViewBindings.findChildViewById(rootView, id);
      if (btnGommeCelsius == null) {
        break missingId;
      }

      id = R.id.btnGommeFahrenheit;
      TextView btnGommeFahrenheit = ViewBindings.findChildViewById(rootView, id);
      if (btnGommeFahrenheit == null) {
        break missingId;
      }

      id = R.id.btnGommePsi;
      TextView btnGommePsi = ViewBindings.findChildViewById(rootView, id);
      if (btnGommePsi == null) {
        break missingId;
      }

      id = R.id.btnGommeRifai;
      AppCompatButton btnGommeRifai = ViewBindings.findChildViewById(rootView, id);
      if (btnGommeRifai == null) {
        break missingId;
      }

      id = R.id.btnImpostazioniAvviso;
      LinearLayout btnImpostazioniAvviso = ViewBindings.findChildViewById(rootView, id);
      if (btnImpostazioniAvviso == null) {
        break missingId;
      }

      id = R.id.btnImpostazioniBenzina;
      LinearLayout btnImpostazioniBenzina = ViewBindings.findChildViewById(rootView, id);
      if (btnImpostazioniBenzina == null) {
        break missingId;
      }

      id = R.id.btnImpostazioniGomme;
      LinearLayout btnImpostazioniGomme = ViewBindings.findChildViewById(rootView, id);
      if (btnImpostazioniGomme == null) {
        break missingId;
      }

      // btnMenu is required like the other views; without it bind stops here.
      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnUnitaKm;
      TextView btnUnitaKm = ViewBindings.findChildViewById(rootView, id);
      if (btnUnitaKm == null) {
        break missingId;
      }

      id = R.id.btnUnitaMiglia;
      TextView btnUnitaMiglia = ViewBindings.findChildViewById(rootView, id);
      if (btnUnitaMiglia == null) {
        break missingId;
      }

      id = R.id.contenitoreNuovi;
      LinearLayout contenitoreNuovi = ViewBindings.findChildViewById(rootView, id);
      if (contenitoreNuovi == null) {
        break missingId;
      }

      id = R.id.corniceAvviso;
      FrameLayout corniceAvviso = ViewBindings.findChildViewById(rootView, id);
      if (corniceAvviso == null) {
        break missingId;
      }

      id = R.id.corniceBenzina;
      FrameLayout corniceBenzina = ViewBindings.findChildViewById(rootView, id);
      if (corniceBenzina == null) {
        break missingId;
      }

      id = R.id.corniceGomme;
      FrameLayout corniceGomme = ViewBindings.findChildViewById(rootView, id);
      if (corniceGomme == null) {
        break missingId;
      }

      id = R.id.corpoAvviso;
      LinearLayout corpoAvviso = ViewBindings.findChildViewById(rootView, id);
      if (corpoAvviso == null) {
        break missingId;
      }

      id = R.id.corpoBenzina;
      LinearLayout corpoBenzina = ViewBindings.findChildViewById(rootView, id);
      if (corpoBenzina == null) {
        break missingId;
      }

      id = R.id.corpoGomme;
      LinearLayout corpoGomme = ViewBindings.findChildViewById(rootView, id);
      if (corpoGomme == null) {
        break missingId;
      }

      id = R.id.frecciaAvviso;
      ImageView frecciaAvviso = ViewBindings.findChildViewById(rootView, id);
      if (frecciaAvviso == null) {
        break missingId;
      }

      id = R.id.frecciaBenzina;
      ImageView frecciaBenzina = ViewBindings.findChildViewById(rootView, id);
      if (frecciaBenzina == null) {
        break missingId;
      }

      id = R.id.frecciaGomme;
      ImageView frecciaGomme = ViewBindings.findChildViewById(rootView, id);
      if (frecciaGomme == null) {
        break missingId;
      }

      id = R.id.intestazioneAvviso;
      LinearLayout intestazioneAvviso = ViewBindings.findChildViewById(rootView, id);
      if (intestazioneAvviso == null) {
        break missingId;
      }

      id = R.id.intestazioneBenzina;
      LinearLayout intestazioneBenzina = ViewBindings.findChildViewById(rootView, id);
      if (intestazioneBenzina == null) {
        break missingId;
      }

      id = R.id.intestazioneGomme;
      LinearLayout intestazioneGomme = ViewBindings.findChildViewById(rootView, id);
      if (intestazioneGomme == null) {
        break missingId;
      }

      // Included layouts are looked up as plain View, since the found view is only needed as the
      // root of a nested binding.
      id = R.id.legendaBenzinaCalcolo;
      View legendaBenzinaCalcolo = ViewBindings.findChildViewById(rootView, id);
      if (legendaBenzinaCalcolo == null) {
        break missingId;
      }
      // The nested binding is built right after its view is found, so anything it throws happens
      // before the later lookups of this method run.
      WidgetBenzinaBinding binding_legendaBenzinaCalcolo = WidgetBenzinaBinding.bind(legendaBenzinaCalcolo);

      id = R.id.legendaBenzinaValore;
      View legendaBenzinaValore = ViewBindings.findChildViewById(rootView, id);
      if (legendaBenzinaValore == null) {
        break missingId;
      }
      WidgetBenzinaBinding binding_legendaBenzinaValore = WidgetBenzinaBinding.bind(legendaBenzinaValore);

      id = R.id.legendaBenzinaVecchio;
      View legendaBenzinaVecchio = ViewBindings.findChildViewById(rootView, id);
      if (legendaBenzinaVecchio == null) {
        break missingId;
      }
      WidgetBenzinaBinding binding_legendaBenzinaVecchio = WidgetBenzinaBinding.bind(legendaBenzinaVecchio);

      id = R.id.legendaGommeAllarme;
      View legendaGommeAllarme = ViewBindings.findChildViewById(rootView, id);
      if (legendaGommeAllarme == null) {
        break missingId;
      }
      // Same pattern for the four tyre legends; each gets a distinct binding object on its own
      // view.
      WidgetGommeBinding binding_legendaGommeAllarme = WidgetGommeBinding.bind(legendaGommeAllarme);

      id = R.id.legendaGommeValore;
      View legendaGommeValore = ViewBindings.findChildViewById(rootView, id);
      if (legendaGommeValore == null) {
        break missingId;
      }
      WidgetGommeBinding binding_legendaGommeValore = WidgetGommeBinding.bind(legendaGommeValore);

      id = R.id.legendaGommeVecchio;
      View legendaGommeVecchio = ViewBindings.findChildViewById(rootView, id);
      if (legendaGommeVecchio == null) {
        break missingId;
      }
      WidgetGommeBinding binding_legendaGommeVecchio = WidgetGommeBinding.bind(legendaGommeVecchio);

      id = R.id.legendaGommeVuoto;
      View legendaGommeVuoto = ViewBindings.findChildViewById(rootView, id);
      if (legendaGommeVuoto == null) {
        break missingId;
      }
      WidgetGommeBinding binding_legendaGommeVuoto = WidgetGommeBinding.bind(legendaGommeVuoto);

      // radice is rootView itself, not a descendant, so findChildViewById could not return it; it
      // is taken by cast instead and can never be missing. If the root is not a ScrollView, this
      // cast throws ClassCastException.
      ScrollView radice = (ScrollView) rootView;

      // Lookups resume after radice in the same alphabetical order.
      id = R.id.rigaInterruttoreGomme;
      LinearLayout rigaInterruttoreGomme = ViewBindings.findChildViewById(rootView, id);
      if (rigaInterruttoreGomme == null) {
        break missingId;
      }

      id = R.id.riquadroAvviso;
      LinearLayout riquadroAvviso = ViewBindings.findChildViewById(rootView, id);
      if (riquadroAvviso == null) {
        break missingId;
      }

      id = R.id.riquadroBenzina;
      LinearLayout riquadroBenzina = ViewBindings.findChildViewById(rootView, id);
      if (riquadroBenzina == null) {
        break missingId;
      }

      id = R.id.riquadroGomme;
      LinearLayout riquadroGomme = ViewBindings.findChildViewById(rootView, id);
      if (riquadroGomme == null) {
        break missingId;
      }

      id = R.id.riquadroGommeSensori;
      LinearLayout riquadroGommeSensori = ViewBindings.findChildViewById(rootView, id);
      if (riquadroGommeSensori == null) {
        break missingId;
      }

      // The seven sliders are found by id like the other views; a slider declared as another
      // widget class fails the cast.
      id = R.id.seekGommeAntMax;
      SeekBar seekGommeAntMax = ViewBindings.findChildViewById(rootView, id);
      if (seekGommeAntMax == null) {
        break missingId;
      }

      id = R.id.seekGommeAntMin;
      SeekBar seekGommeAntMin = ViewBindings.findChildViewById(rootView, id);
      if (seekGommeAntMin == null) {
        break missingId;
      }

      id = R.id.seekGommeAntTemp;
      SeekBar seekGommeAntTemp = ViewBindings.findChildViewById(rootView, id);
      if (seekGommeAntTemp == null) {
        break missingId;
      }

      id = R.id.seekGommePostMax;
      SeekBar seekGommePostMax = ViewBindings.findChildViewById(rootView, id);
      if (seekGommePostMax == null) {
        break missingId;
      }

      id = R.id.seekGommePostMin;
      SeekBar seekGommePostMin = ViewBindings.findChildViewById(rootView, id);
      if (seekGommePostMin == null) {
        break missingId;
      }

      id = R.id.seekGommePostTemp;
      SeekBar seekGommePostTemp = ViewBindings.findChildViewById(rootView, id);
      if (seekGommePostTemp == null) {
        break missingId;
      }

      id = R.id.seekSoglia;
      SeekBar seekSoglia = ViewBindings.findChildViewById(rootView, id);
      if (seekSoglia == null) {
        break missingId;
      }

      id = R.id.statoAvviso;
      View statoAvviso = ViewBindings.findChildViewById(rootView, id);
      if (statoAvviso == null) {
        break missingId;
      }
      // Each status view becomes the root of a BloccoStatoPluginBinding, like the legends above.
      BloccoStatoPluginBinding binding_statoAvviso = BloccoStatoPluginBinding.bind(statoAvviso);

      id = R.id.statoBenzina;
      View statoBenzina = ViewBindings.findChildViewById(rootView, id);
      if (statoBenzina == null) {
        break missingId;
      }
      BloccoStatoPluginBinding binding_statoBenzina = BloccoStatoPluginBinding.bind(statoBenzina);

      id = R.id.statoGomme;
      View statoGomme = ViewBindings.findChildViewById(rootView, id);
      if (statoGomme == null) {
        break missingId;
      }
      BloccoStatoPluginBinding binding_statoGomme = BloccoStatoPluginBinding.bind(statoGomme);

      // The framework Switch is not a SwitchCompat, so a layout using it for these ids fails the
      // cast.
      id = R.id.swAvviso;
      SwitchCompat swAvviso = ViewBindings.findChildViewById(rootView, id);
      if (swAvviso == null) {
        break missingId;
      }

      id = R.id.swBenzina;
      SwitchCompat swBenzina = ViewBindings.findChildViewById(rootView, id);
      if (swBenzina == null) {
        break missingId;
      }

      id = R.id.swGomme;
      SwitchCompat swGomme = ViewBindings.findChildViewById(rootView, id);
      if (swGomme == null) {
        break missingId;
      }

      // From here on every lookup is a TextView; any TextView subclass, including AppCompat text
      // views and buttons, passes the cast.
      id = R.id.txtAvvisoGommeTesto;
      TextView txtAvvisoGommeTesto = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvisoGommeTesto == null) {
        break missingId;
      }

      id = R.id.txtAvvisoGommeTitolo;
      TextView txtAvvisoGommeTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvisoGommeTitolo == null) {
        break missingId;
      }

      id = R.id.txtCursoreAiuto;
      TextView txtCursoreAiuto = ViewBindings.findChildViewById(rootView, id);
      if (txtCursoreAiuto == null) {
        break missingId;
      }

      id = R.id.txtGommeAbbinamento;
      TextView txtGommeAbbinamento = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAbbinamento == null) {
        break missingId;
      }

      id = R.id.txtGommeAntMax;
      TextView txtGommeAntMax = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAntMax == null) {
        break missingId;
      }

      id = R.id.txtGommeAntMin;
      TextView txtGommeAntMin = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAntMin == null) {
        break missingId;
      }

      id = R.id.txtGommeAntTemp;
      TextView txtGommeAntTemp = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeAntTemp == null) {
        break missingId;
      }

      id = R.id.txtGommeDaAbbinare;
      TextView txtGommeDaAbbinare = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeDaAbbinare == null) {
        break missingId;
      }

      id = R.id.txtGommePermessoTesto;
      TextView txtGommePermessoTesto = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePermessoTesto == null) {
        break missingId;
      }

      id = R.id.txtGommePermessoTitolo;
      TextView txtGommePermessoTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePermessoTitolo == null) {
        break missingId;
      }

      id = R.id.txtGommePostMax;
      TextView txtGommePostMax = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePostMax == null) {
        break missingId;
      }

      id = R.id.txtGommePostMin;
      TextView txtGommePostMin = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePostMin == null) {
        break missingId;
      }

      id = R.id.txtGommePostTemp;
      TextView txtGommePostTemp = ViewBindings.findChildViewById(rootView, id);
      if (txtGommePostTemp == null) {
        break missingId;
      }

      id = R.id.txtGommeQuandoAnteriore;
      TextView txtGommeQuandoAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeQuandoAnteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeQuandoPosteriore;
      TextView txtGommeQuandoPosteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeQuandoPosteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeSensoreAnteriore;
      TextView txtGommeSensoreAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeSensoreAnteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeSensorePosteriore;
      TextView txtGommeSensorePosteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeSensorePosteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeSoloQuesti;
      TextView txtGommeSoloQuesti = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeSoloQuesti == null) {
        break missingId;
      }

      id = R.id.txtGommeVoltAnteriore;
      TextView txtGommeVoltAnteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeVoltAnteriore == null) {
        break missingId;
      }

      id = R.id.txtGommeVoltPosteriore;
      TextView txtGommeVoltPosteriore = ViewBindings.findChildViewById(rootView, id);
      if (txtGommeVoltPosteriore == null) {
        break missingId;
      }

      id = R.id.txtImpostazioniAvviso;
      TextView txtImpostazioniAvviso = ViewBindings.findChildViewById(rootView, id);
      if (txtImpostazioniAvviso == null) {
        break missingId;
      }

      id = R.id.txtImpostazioniBenzina;
      TextView txtImpostazioniBenzina = ViewBindings.findChildViewById(rootView, id);
      if (txtImpostazioniBenzina == null) {
        break missingId;
      }

      id = R.id.txtImpostazioniGomme;
      TextView txtImpostazioniGomme = ViewBindings.findChildViewById(rootView, id);
      if (txtImpostazioniGomme == null) {
        break missingId;
      }

      // Required like the rest, so removing this view from the layout makes bind fail for the
      // whole screen.
      id = R.id.txtNessunPlugin;
      TextView txtNessunPlugin = ViewBindings.findChildViewById(rootView, id);
      if (txtNessunPlugin == null) {
        break missingId;
      }

      id = R.id.txtRiassuntoAvviso;
      TextView txtRiassuntoAvviso = ViewBindings.findChildViewById(rootView, id);
      if (txtRiassuntoAvviso == null) {
        break missingId;
      }

      id = R.id.txtRiassuntoBenzina;
      TextView txtRiassuntoBenzina = ViewBindings.findChildViewById(rootView, id);
      if (txtRiassuntoBenzina == null) {
        break missingId;
      }

      id = R.id.txtRiassuntoGomme;
      TextView txtRiassuntoGomme = ViewBindings.findChildViewById(rootView, id);
      if (txtRiassuntoGomme == null) {
        break missingId;
      }

      id = R.id.txtSoglia;
      TextView txtSoglia = ViewBindings.findChildViewById(rootView, id);
      if (txtSoglia == null) {
        break missingId;
      }

      id = R.id.txtSogliaMassima;
      TextView txtSogliaMassima = ViewBindings.findChildViewById(rootView, id);
      if (txtSogliaMassima == null) {
        break missingId;
      }

      id = R.id.txtSogliaMinima;
      TextView txtSogliaMinima = ViewBindings.findChildViewById(rootView, id);
      if (txtSogliaMinima == null) {
        break missingId;
      }

      id = R.id.txtStatoAvviso;
      TextView txtStatoAvviso = ViewBindings.findChildViewById(rootView, id);
      if (txtStatoAvviso == null) {
        break missingId;
      }

      id = R.id.txtStatoBenzina;
      TextView txtStatoBenzina = ViewBindings.findChildViewById(rootView, id);
      if (txtStatoBenzina == null) {
        break missingId;
      }

      id = R.id.txtStatoGomme;
      TextView txtStatoGomme = ViewBindings.findChildViewById(rootView, id);
      if (txtStatoGomme == null) {
        break missingId;
      }

      id = R.id.txtTitoloAvviso;
      TextView txtTitoloAvviso = ViewBindings.findChildViewById(rootView, id);
      if (txtTitoloAvviso == null) {
        break missingId;
      }

      id = R.id.txtTitoloBenzina;
      TextView txtTitoloBenzina = ViewBindings.findChildViewById(rootView, id);
      if (txtTitoloBenzina == null) {
        break missingId;
      }

      // Last lookup; once it passes, every required view exists with a compatible type.
      id = R.id.txtTitoloGomme;
      TextView txtTitoloGomme = ViewBindings.findChildViewById(rootView, id);
      if (txtTitoloGomme == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the rootView
      // parameter, the same object passed as radice, and each nested binding goes in place of its
      // plain view.
      return new ActivityImpostazioniBinding((ScrollView) rootView, avvisoGomme,
          avvisoGommePermesso, btnBenzinaKm, btnBenzinaMiglia, btnGommeAbbina, btnGommeBar,
          btnGommeCelsius, btnGommeFahrenheit, btnGommePsi, btnGommeRifai, btnImpostazioniAvviso,
          btnImpostazioniBenzina, btnImpostazioniGomme, btnMenu, btnUnitaKm, btnUnitaMiglia,
          contenitoreNuovi, corniceAvviso, corniceBenzina, corniceGomme, corpoAvviso, corpoBenzina,
          corpoGomme, frecciaAvviso, frecciaBenzina, frecciaGomme, intestazioneAvviso,
          intestazioneBenzina, intestazioneGomme, binding_legendaBenzinaCalcolo,
          binding_legendaBenzinaValore, binding_legendaBenzinaVecchio, binding_legendaGommeAllarme,
          binding_legendaGommeValore, binding_legendaGommeVecchio, binding_legendaGommeVuoto,
          radice, rigaInterruttoreGomme, riquadroAvviso, riquadroBenzina, riquadroGomme,
          riquadroGommeSensori, seekGommeAntMax, seekGommeAntMin, seekGommeAntTemp,
          seekGommePostMax, seekGommePostMin, seekGommePostTemp, seekSoglia, binding_statoAvviso,
          binding_statoBenzina, binding_statoGomme, swAvviso, swBenzina, swGomme,
          txtAvvisoGommeTesto, txtAvvisoGommeTitolo, txtCursoreAiuto, txtGommeAbbinamento,
          txtGommeAntMax, txtGommeAntMin, txtGommeAntTemp, txtGommeDaAbbinare,
          txtGommePermessoTesto, txtGommePermessoTitolo, txtGommePostMax, txtGommePostMin,
          txtGommePostTemp, txtGommeQuandoAnteriore, txtGommeQuandoPosteriore,
          txtGommeSensoreAnteriore, txtGommeSensorePosteriore, txtGommeSoloQuesti,
          txtGommeVoltAnteriore, txtGommeVoltPosteriore, txtImpostazioniAvviso,
          txtImpostazioniBenzina, txtImpostazioniGomme, txtNessunPlugin, txtRiassuntoAvviso,
          txtRiassuntoBenzina, txtRiassuntoGomme, txtSoglia, txtSogliaMassima, txtSogliaMinima,
          txtStatoAvviso, txtStatoBenzina, txtStatoGomme, txtTitoloAvviso, txtTitoloBenzina,
          txtTitoloGomme);
    }
    // Runs only after a break. getResourceName turns id into its full package:type/entry name, for
    // example one ending in id/btnMenu, and throws Resources.NotFoundException if the id has no
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the id name, so the missing view can be found in the layout from the
    // exception alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
