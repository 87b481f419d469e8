/*
 * Binds the blank-screen layout's sixteen views to typed fields. inflate loads
 * R.layout.activity_blank and passes the tree to bind, which finds each required child by id in a
 * set order and builds the instance through the private constructor. The root FrameLayout is held
 * both as rootView, which getRoot returns, and as the public root field. A missing child stops
 * binding at the first absent id with an exception naming it, so every field of a built instance
 * is non-null.
 */
package help.recourse.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import help.recourse.app.R;

public final class ActivityBlankBinding implements ViewBinding {
  /**
   * getRoot returns this; it is the same FrameLayout as root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView alertCountdown;

  @NonNull
  public final LinearLayout alertPanel;

  @NonNull
  public final MaterialButton btnPinCancel;

  @NonNull
  public final TextView permissionMessage;

  @NonNull
  public final EditText pinInput;

  @NonNull
  public final TextView pinNotSet;

  @NonNull
  public final LinearLayout pinRow;

  @NonNull
  public final TextureView preview;

  @NonNull
  public final LinearLayout recBadge;

  /**
   * Typed only as View, so code using recDot has just the base View methods unless it casts.
   */
  @NonNull
  public final View recDot;

  @NonNull
  public final TextView recStatus;

  @NonNull
  public final TextView recTime;

  @NonNull
  public final TextView recUtc;

  /**
   * Taken by casting the passed view, not by lookup, so it always equals rootView.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * Also typed as plain View, like recDot.
   */
  @NonNull
  public final View stealthOverlay;

  /**
   * Private: bind is the only caller, and it has already rejected null children.
   */
  private ActivityBlankBinding(@NonNull FrameLayout rootView, @NonNull TextView alertCountdown,
      @NonNull LinearLayout alertPanel, @NonNull MaterialButton btnPinCancel,
      @NonNull TextView permissionMessage, @NonNull EditText pinInput, @NonNull TextView pinNotSet,
      @NonNull LinearLayout pinRow, @NonNull TextureView preview, @NonNull LinearLayout recBadge,
      @NonNull View recDot, @NonNull TextView recStatus, @NonNull TextView recTime,
      @NonNull TextView recUtc, @NonNull FrameLayout root, @NonNull View stealthOverlay) {
    this.rootView = rootView;
    this.alertCountdown = alertCountdown;
    this.alertPanel = alertPanel;
    this.btnPinCancel = btnPinCancel;
    this.permissionMessage = permissionMessage;
    this.pinInput = pinInput;
    this.pinNotSet = pinNotSet;
    this.pinRow = pinRow;
    this.preview = preview;
    this.recBadge = recBadge;
    this.recDot = recDot;
    this.recStatus = recStatus;
    this.recTime = recTime;
    this.recUtc = recUtc;
    this.root = root;
    this.stealthOverlay = stealthOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for a detached inflate with no parent container.
   */
  @NonNull
  public static ActivityBlankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view itself. parent, when given, only shapes the layout
   * params. Attaching is a separate addView, so passing true with a null parent fails there.
   */
  @NonNull
  public static ActivityBlankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_blank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step stores the id first, then looks it up, and breaks out of the labeled block on null.
   * The exception below then reports the failed id. Example: if recTime is absent, the lookups
   * through recStatus succeed, id stays R.id.recTime, and the message ends with id/recTime.
   */
  @NonNull
  public static ActivityBlankBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alertCountdown;
      TextView alertCountdown = ViewBindings.findChildViewById(rootView, id);
      if (alertCountdown == null) {
        break missingId;
      }

      id = R.id.alertPanel;
      LinearLayout alertPanel = ViewBindings.findChildViewById(rootView, id);
      if (alertPanel == null) {
        break missingId;
      }

      id = R.id.btnPinCancel;
      MaterialButton btnPinCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPinCancel == null) {
        break missingId;
      }

      id = R.id.permissionMessage;
      TextView permissionMessage = ViewBindings.findChildViewById(rootView, id);
      if (permissionMessage == null) {
        break missingId;
      }

      id = R.id.pinInput;
      EditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.pinNotSet;
      TextView pinNotSet = ViewBindings.findChildViewById(rootView, id);
      if (pinNotSet == null) {
        break missingId;
      }

      id = R.id.pinRow;
      LinearLayout pinRow = ViewBindings.findChildViewById(rootView, id);
      if (pinRow == null) {
        break missingId;
      }

      id = R.id.preview;
      TextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.recBadge;
      LinearLayout recBadge = ViewBindings.findChildViewById(rootView, id);
      if (recBadge == null) {
        break missingId;
      }

      id = R.id.recDot;
      View recDot = ViewBindings.findChildViewById(rootView, id);
      if (recDot == null) {
        break missingId;
      }

      id = R.id.recStatus;
      TextView recStatus = ViewBindings.findChildViewById(rootView, id);
      if (recStatus == null) {
        break missingId;
      }

      id = R.id.recTime;
      TextView recTime = ViewBindings.findChildViewById(rootView, id);
      if (recTime == null) {
        break missingId;
      }

      id = R.id.recUtc;
      TextView recUtc = ViewBindings.findChildViewById(rootView, id);
      if (recUtc == null) {
        break missingId;
      }

      // A non-FrameLayout root fails here with ClassCastException, before stealthOverlay is
      // checked.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.stealthOverlay;
      View stealthOverlay = ViewBindings.findChildViewById(rootView, id);
      if (stealthOverlay == null) {
        break missingId;
      }

      return new ActivityBlankBinding((FrameLayout) rootView, alertCountdown, alertPanel,
          btnPinCancel, permissionMessage, pinInput, pinNotSet, pinRow, preview, recBadge, recDot,
          recStatus, recTime, recUtc, root, stealthOverlay);
    }
    // Only reached by a break from the block above; the resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
