/*
 * Binds the alarm screen layout to typed view fields. inflate loads R.layout.activity_alarm and
 * passes the tree to bind, which finds each required child by id and hands them all to the private
 * constructor. The ScrollView root is kept twice: as rootView for getRoot and as the public root
 * field. If any child is missing, binding stops with an exception naming that id, so a held
 * instance never has a null field.
 */
package help.recourse.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import help.recourse.app.R;

public final class ActivityAlarmBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as the public root field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView alarmBody;

  @NonNull
  public final TextView alarmLocation;

  @NonNull
  public final TextView alarmTitle;

  @NonNull
  public final TextView alarmWhen;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnMap;

  @NonNull
  public final MaterialButton btnVideo;

  /**
   * Same object as rootView; bind gets it by casting the passed view, not by an id lookup.
   */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final VideoView video;

  @NonNull
  public final FrameLayout videoFrame;

  @NonNull
  public final TextView videoStatus;

  /**
   * Only bind calls this, and only after every lookup has returned a view.
   */
  private ActivityAlarmBinding(@NonNull ScrollView rootView, @NonNull TextView alarmBody,
      @NonNull TextView alarmLocation, @NonNull TextView alarmTitle, @NonNull TextView alarmWhen,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnMap,
      @NonNull MaterialButton btnVideo, @NonNull ScrollView root, @NonNull VideoView video,
      @NonNull FrameLayout videoFrame, @NonNull TextView videoStatus) {
    this.rootView = rootView;
    this.alarmBody = alarmBody;
    this.alarmLocation = alarmLocation;
    this.alarmTitle = alarmTitle;
    this.alarmWhen = alarmWhen;
    this.btnDelete = btnDelete;
    this.btnMap = btnMap;
    this.btnVideo = btnVideo;
    this.root = root;
    this.video = video;
    this.videoFrame = videoFrame;
    this.videoStatus = videoStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the view is not attached and its layout attributes are not resolved
   * against any container.
   */
  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach; parent only supplies layout params. Attaching, when
   * asked, is done by addView, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are checked in field order, and id is set before each lookup. When a lookup returns
   * null, the break leaves id naming that view. Example: if videoFrame is absent, every check up
   * to video passes, id holds R.id.videoFrame, and the message ends with id/videoFrame.
   */
  @NonNull
  public static ActivityAlarmBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alarmBody;
      TextView alarmBody = ViewBindings.findChildViewById(rootView, id);
      if (alarmBody == null) {
        break missingId;
      }

      id = R.id.alarmLocation;
      TextView alarmLocation = ViewBindings.findChildViewById(rootView, id);
      if (alarmLocation == null) {
        break missingId;
      }

      id = R.id.alarmTitle;
      TextView alarmTitle = ViewBindings.findChildViewById(rootView, id);
      if (alarmTitle == null) {
        break missingId;
      }

      id = R.id.alarmWhen;
      TextView alarmWhen = ViewBindings.findChildViewById(rootView, id);
      if (alarmWhen == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnMap;
      MaterialButton btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      MaterialButton btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      // If the passed view is not a ScrollView, this cast throws ClassCastException, not the
      // missing-id exception.
      ScrollView root = (ScrollView) rootView;

      id = R.id.video;
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.videoFrame;
      FrameLayout videoFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoFrame == null) {
        break missingId;
      }

      id = R.id.videoStatus;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      return new ActivityAlarmBinding((ScrollView) rootView, alarmBody, alarmLocation, alarmTitle,
          alarmWhen, btnDelete, btnMap, btnVideo, root, video, videoFrame, videoStatus);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
