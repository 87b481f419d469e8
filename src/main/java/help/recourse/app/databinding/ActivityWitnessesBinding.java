/*
 * Binds the witnesses screen layout to typed fields for its three lists, name field and invite
 * buttons. inflate loads R.layout.activity_witnesses and passes the tree to bind, which finds each
 * child by id and builds the instance through the private constructor. The ScrollView root is held
 * as rootView for getRoot and again as the public root field. A missing child makes bind throw
 * with that id's name, so a returned instance has all fields set.
 */
package help.recourse.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import help.recourse.app.R;

public final class ActivityWitnessesBinding implements ViewBinding {
  /**
   * getRoot returns this; root refers to the same view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout alarmList;

  @NonNull
  public final TextView alarmsHeader;

  @NonNull
  public final MaterialButton btnInviteLink;

  @NonNull
  public final MaterialButton btnInviteQr;

  @NonNull
  public final MaterialButton btnScanInvite;

  @NonNull
  public final TextInputEditText myName;

  /**
   * Obtained by casting the passed view, not by lookup.
   */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final LinearLayout wardList;

  @NonNull
  public final LinearLayout witnessList;

  /**
   * Only bind constructs instances, after every child has been found.
   */
  private ActivityWitnessesBinding(@NonNull ScrollView rootView, @NonNull LinearLayout alarmList,
      @NonNull TextView alarmsHeader, @NonNull MaterialButton btnInviteLink,
      @NonNull MaterialButton btnInviteQr, @NonNull MaterialButton btnScanInvite,
      @NonNull TextInputEditText myName, @NonNull ScrollView root, @NonNull LinearLayout wardList,
      @NonNull LinearLayout witnessList) {
    this.rootView = rootView;
    this.alarmList = alarmList;
    this.alarmsHeader = alarmsHeader;
    this.btnInviteLink = btnInviteLink;
    this.btnInviteQr = btnInviteQr;
    this.btnScanInvite = btnScanInvite;
    this.myName = myName;
    this.root = root;
    this.wardList = wardList;
    this.witnessList = witnessList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching.
   */
  @NonNull
  public static ActivityWitnessesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is always left to addView, not to the inflater; parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static ActivityWitnessesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_witnesses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first child not found. Because id is assigned just before each lookup, the break
   * leaves it holding the missing view's id. Example: if wardList is absent, id is R.id.wardList
   * when the exception is built.
   */
  @NonNull
  public static ActivityWitnessesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alarmList;
      LinearLayout alarmList = ViewBindings.findChildViewById(rootView, id);
      if (alarmList == null) {
        break missingId;
      }

      id = R.id.alarmsHeader;
      TextView alarmsHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmsHeader == null) {
        break missingId;
      }

      id = R.id.btnInviteLink;
      MaterialButton btnInviteLink = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteLink == null) {
        break missingId;
      }

      id = R.id.btnInviteQr;
      MaterialButton btnInviteQr = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteQr == null) {
        break missingId;
      }

      id = R.id.btnScanInvite;
      MaterialButton btnScanInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnScanInvite == null) {
        break missingId;
      }

      id = R.id.myName;
      TextInputEditText myName = ViewBindings.findChildViewById(rootView, id);
      if (myName == null) {
        break missingId;
      }

      // A root that is not a ScrollView causes ClassCastException here.
      ScrollView root = (ScrollView) rootView;

      id = R.id.wardList;
      LinearLayout wardList = ViewBindings.findChildViewById(rootView, id);
      if (wardList == null) {
        break missingId;
      }

      id = R.id.witnessList;
      LinearLayout witnessList = ViewBindings.findChildViewById(rootView, id);
      if (witnessList == null) {
        break missingId;
      }

      return new ActivityWitnessesBinding((ScrollView) rootView, alarmList, alarmsHeader,
          btnInviteLink, btnInviteQr, btnScanInvite, myName, root, wardList, witnessList);
    }
    // Reached only via a break; the numeric id becomes a resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
