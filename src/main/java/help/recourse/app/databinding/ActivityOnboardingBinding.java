/*
 * Binds the onboarding layout's step views to typed fields. inflate loads
 * R.layout.activity_onboarding and passes the tree to bind, which finds the buttons, progress bar,
 * icon and text views by id and hands them to the private constructor. The LinearLayout root is
 * stored both as rootView for getRoot and as the public root field. If a required child is absent,
 * bind throws instead of returning, so fields on a returned instance are never null.
 */
package help.recourse.app.databinding;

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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import help.recourse.app.R;

public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * What getRoot returns; the same object as root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final MaterialButton btnSecondary;

  @NonNull
  public final MaterialButton btnTertiary;

  @NonNull
  public final LinearProgressIndicator progress;

  /**
   * Not found by id: bind casts the passed view to get it.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView stepCounter;

  @NonNull
  public final ImageView stepIcon;

  @NonNull
  public final TextView stepMessage;

  @NonNull
  public final TextView stepStatus;

  @NonNull
  public final TextView stepTitle;

  /**
   * Private; instances come only from bind once all ten children are resolved.
   */
  private ActivityOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPrimary, @NonNull MaterialButton btnSecondary,
      @NonNull MaterialButton btnTertiary, @NonNull LinearProgressIndicator progress,
      @NonNull LinearLayout root, @NonNull TextView stepCounter, @NonNull ImageView stepIcon,
      @NonNull TextView stepMessage, @NonNull TextView stepStatus, @NonNull TextView stepTitle) {
    this.rootView = rootView;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
    this.btnTertiary = btnTertiary;
    this.progress = progress;
    this.root = root;
    this.stepCounter = stepCounter;
    this.stepIcon = stepIcon;
    this.stepMessage = stepMessage;
    this.stepStatus = stepStatus;
    this.stepTitle = stepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflate call never attaches. A true attachToParent is honoured by addView on parent, which
   * must then be non-null.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order matches the field order, and id is updated before each lookup so the failure
   * message names the first child that is missing. Example: with no stepIcon in the layout,
   * lookups through stepCounter succeed, the break leaves id as R.id.stepIcon, and the message
   * ends with id/stepIcon.
   */
  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnSecondary;
      MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.btnTertiary;
      MaterialButton btnTertiary = ViewBindings.findChildViewById(rootView, id);
      if (btnTertiary == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Throws ClassCastException here if the layout root is not a LinearLayout.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.stepCounter;
      TextView stepCounter = ViewBindings.findChildViewById(rootView, id);
      if (stepCounter == null) {
        break missingId;
      }

      id = R.id.stepIcon;
      ImageView stepIcon = ViewBindings.findChildViewById(rootView, id);
      if (stepIcon == null) {
        break missingId;
      }

      id = R.id.stepMessage;
      TextView stepMessage = ViewBindings.findChildViewById(rootView, id);
      if (stepMessage == null) {
        break missingId;
      }

      id = R.id.stepStatus;
      TextView stepStatus = ViewBindings.findChildViewById(rootView, id);
      if (stepStatus == null) {
        break missingId;
      }

      id = R.id.stepTitle;
      TextView stepTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepTitle == null) {
        break missingId;
      }

      return new ActivityOnboardingBinding((LinearLayout) rootView, btnPrimary, btnSecondary,
          btnTertiary, progress, root, stepCounter, stepIcon, stepMessage, stepStatus, stepTitle);
    }
    // Only a break reaches this; getResourceName turns the numeric id into a name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
