/*
 * Gives typed access to the views of the widget_scuro layout: both inflate overloads inflate it
 * and pass the root to bind, which finds the bottoneScuro child, uses the root itself as cornice,
 * and returns the binding or throws naming the missing view.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

public final class WidgetScuroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottoneScuro;

  @NonNull
  public final FrameLayout cornice;

  private WidgetScuroBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottoneScuro, @NonNull FrameLayout cornice) {
    this.rootView = rootView;
    this.bottoneScuro = bottoneScuro;
    this.cornice = cornice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetScuroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetScuroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding the view here, means bind always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.widget_scuro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetScuroBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup jump to the exception, with id still holding the
    // missing view's ID.
    missingId: {
      id = R.id.bottoneScuro;
      LinearLayout bottoneScuro = ViewBindings.findChildViewById(rootView, id);
      if (bottoneScuro == null) {
        break missingId;
      }

      // cornice is the root view, so this cast requires the layout's root to be a FrameLayout.
      FrameLayout cornice = (FrameLayout) rootView;

      return new WidgetScuroBinding((FrameLayout) rootView, bottoneScuro, cornice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
