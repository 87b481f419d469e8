/*
 * Binds one readiness row layout, made of an icon, a title, a detail text and an action button, to
 * typed fields. inflate loads R.layout.item_readiness_row and passes the tree to bind, which finds
 * the four children by id and hands them with the LinearLayout root to the private constructor. A
 * missing child makes bind throw with that id's name instead of returning a partial binding.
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

import help.recourse.app.R;

public final class ItemReadinessRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton rowAction;

  @NonNull
  public final TextView rowDetail;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final TextView rowTitle;

  /**
   * Private; bind calls it only when all four lookups have succeeded.
   */
  private ItemReadinessRowBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton rowAction, @NonNull TextView rowDetail, @NonNull ImageView rowIcon,
      @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowAction = rowAction;
    this.rowDetail = rowDetail;
    this.rowIcon = rowIcon;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReadinessRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches; when attachToParent is true the row is added by addView, so
   * parent must not be null then.
   */
  @NonNull
  public static ItemReadinessRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_readiness_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each lookup, so after a break it names the missing child. Example: if rowIcon
   * is absent, rowAction and rowDetail pass, and the message ends with id/rowIcon.
   */
  @NonNull
  public static ItemReadinessRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rowAction;
      MaterialButton rowAction = ViewBindings.findChildViewById(rootView, id);
      if (rowAction == null) {
        break missingId;
      }

      id = R.id.rowDetail;
      TextView rowDetail = ViewBindings.findChildViewById(rootView, id);
      if (rowDetail == null) {
        break missingId;
      }

      id = R.id.rowIcon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemReadinessRowBinding((LinearLayout) rootView, rowAction, rowDetail, rowIcon,
          rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
