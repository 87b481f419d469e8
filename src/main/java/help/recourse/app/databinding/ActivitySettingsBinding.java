/*
 * Holds direct references to the views of the settings screen layout, so callers reach them
 * without repeated lookups. A caller gets an instance from one of the inflate overloads, which
 * inflate R.layout.activity_settings and pass the result to bind, or by calling bind directly on a
 * view tree that is already inflated. bind looks up every required child by id, wraps the five
 * readiness rows in their own ItemReadinessRowBinding, and hands everything to the private
 * constructor, which stores each reference once in a final field. A missing view stops binding
 * with a NullPointerException naming the first absent id, so an instance is only built once every
 * lookup has succeeded.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import help.recourse.app.R;

/**
 * Immutable after construction: every field is final and set once in the constructor, and the
 * constructor is private, so the only way to get an instance is through bind, either directly or
 * via inflate.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. It is the same object as the public scroll field,
   * because bind casts the root itself into both rather than searching for a ScrollView child.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountStatus;

  /**
   * Every field, including those for views nested inside containers like this one, is found by
   * searching from the root rather than from its container. Moving a view between containers in
   * the layout therefore needs no change here as long as its id and class stay the same.
   */
  @NonNull
  public final LinearLayout advancedContainer;

  @NonNull
  public final TextView batteryStatus;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnAssignKey;

  @NonNull
  public final MaterialButton btnBatterySettings;

  @NonNull
  public final MaterialButton btnCancelPin;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnGoogleSignIn;

  @NonNull
  public final MaterialButton btnInstallUpdate;

  @NonNull
  public final MaterialButton btnInvite;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnProtectedApps;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnResetCounters;

  @NonNull
  public final MaterialButton btnSmsContacts;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final MaterialButton btnWitnesses;

  @NonNull
  public final TextView cancelPinStatus;

  @NonNull
  public final TextView cancelWindowLabel;

  @NonNull
  public final Slider cancelWindowSlider;

  @NonNull
  public final TextView comboWarning;

  @NonNull
  public final LinearLayout devContainer;

  @NonNull
  public final TextView diagText;

  @NonNull
  public final TextInputEditText editContactEmail;

  @NonNull
  public final TextInputEditText editEmail;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextView gesturesStatus;

  @NonNull
  public final TextView inviteResult;

  @NonNull
  public final TextView labelCustomKey;

  @NonNull
  public final TextView labelLongPress;

  @NonNull
  public final TextView labelPowerGap;

  @NonNull
  public final TextView labelPowerPresses;

  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final TextView protectedAppsHint;

  @NonNull
  public final MaterialCardView readinessCard;

  @NonNull
  public final TextView readinessTitle;

  /**
   * Nested bindings for the readiness rows; each wraps the row's own view, so the row's children
   * are reached through these objects rather than through fields on this class.
   */
  @NonNull
  public final ItemReadinessRowBinding rowAccessibility;

  @NonNull
  public final ItemReadinessRowBinding rowAccount;

  @NonNull
  public final ItemReadinessRowBinding rowBattery;

  @NonNull
  public final ItemReadinessRowBinding rowContacts;

  @NonNull
  public final ItemReadinessRowBinding rowMedia;

  /**
   * Public alias of the view returned by getRoot; code may use either reference, since both name
   * one object and a change made through one is seen through the other.
   */
  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView sectionAccount;

  @NonNull
  public final TextView sectionContacts;

  @NonNull
  public final Slider sliderLongPress;

  @NonNull
  public final Slider sliderPowerGap;

  @NonNull
  public final Slider sliderPowerPresses;

  @NonNull
  public final TextView smsContactsCount;

  @NonNull
  public final MaterialSwitch swConsume;

  @NonNull
  public final MaterialSwitch swCustom;

  @NonNull
  public final MaterialSwitch swFreeButtons;

  @NonNull
  public final MaterialSwitch swPower;

  @NonNull
  public final MaterialSwitch swRecBadge;

  @NonNull
  public final MaterialSwitch swSwallow;

  @NonNull
  public final MaterialSwitch swVibrate;

  @NonNull
  public final MaterialSwitch swVolCombo;

  @NonNull
  public final MaterialSwitch swVolDownDouble;

  @NonNull
  public final MaterialSwitch swVolDownLong;

  @NonNull
  public final MaterialSwitch swVolUpLong;

  @NonNull
  public final MaterialSwitch swWarningEnabled;

  @NonNull
  public final MaterialAutoCompleteTextView uiLanguage;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final MaterialAutoCompleteTextView warningLanguage;

  @NonNull
  public final TextInputLayout warningLanguageLayout;

  /**
   * Only bind calls this, passing arguments in exactly this order. Many parameters share a type,
   * sixteen MaterialButton and twelve MaterialSwitch among them, so swapping two arguments in the
   * call would still compile and silently bind a field to the wrong widget. When adding or
   * removing a view, the parameter list, the assignments and the call in bind have to change
   * together.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView accountStatus,
      @NonNull LinearLayout advancedContainer, @NonNull TextView batteryStatus,
      @NonNull MaterialButton btnAdvanced, @NonNull MaterialButton btnAssignKey,
      @NonNull MaterialButton btnBatterySettings, @NonNull MaterialButton btnCancelPin,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnGoogleSignIn,
      @NonNull MaterialButton btnInstallUpdate, @NonNull MaterialButton btnInvite,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnProtectedApps, @NonNull MaterialButton btnRegister,
      @NonNull MaterialButton btnResetCounters, @NonNull MaterialButton btnSmsContacts,
      @NonNull MaterialButton btnTest, @NonNull MaterialButton btnWitnesses,
      @NonNull TextView cancelPinStatus, @NonNull TextView cancelWindowLabel,
      @NonNull Slider cancelWindowSlider, @NonNull TextView comboWarning,
      @NonNull LinearLayout devContainer, @NonNull TextView diagText,
      @NonNull TextInputEditText editContactEmail, @NonNull TextInputEditText editEmail,
      @NonNull TextInputEditText editPassword, @NonNull TextView gesturesStatus,
      @NonNull TextView inviteResult, @NonNull TextView labelCustomKey,
      @NonNull TextView labelLongPress, @NonNull TextView labelPowerGap,
      @NonNull TextView labelPowerPresses, @NonNull LinearLayout loginForm,
      @NonNull TextView protectedAppsHint, @NonNull MaterialCardView readinessCard,
      @NonNull TextView readinessTitle, @NonNull ItemReadinessRowBinding rowAccessibility,
      @NonNull ItemReadinessRowBinding rowAccount, @NonNull ItemReadinessRowBinding rowBattery,
      @NonNull ItemReadinessRowBinding rowContacts, @NonNull ItemReadinessRowBinding rowMedia,
      @NonNull ScrollView scroll, @NonNull TextView sectionAccount,
      @NonNull TextView sectionContacts, @NonNull Slider sliderLongPress,
      @NonNull Slider sliderPowerGap, @NonNull Slider sliderPowerPresses,
      @NonNull TextView smsContactsCount, @NonNull MaterialSwitch swConsume,
      @NonNull MaterialSwitch swCustom, @NonNull MaterialSwitch swFreeButtons,
      @NonNull MaterialSwitch swPower, @NonNull MaterialSwitch swRecBadge,
      @NonNull MaterialSwitch swSwallow, @NonNull MaterialSwitch swVibrate,
      @NonNull MaterialSwitch swVolCombo, @NonNull MaterialSwitch swVolDownDouble,
      @NonNull MaterialSwitch swVolDownLong, @NonNull MaterialSwitch swVolUpLong,
      @NonNull MaterialSwitch swWarningEnabled, @NonNull MaterialAutoCompleteTextView uiLanguage,
      @NonNull TextView updateStatus, @NonNull MaterialAutoCompleteTextView warningLanguage,
      @NonNull TextInputLayout warningLanguageLayout) {
    // Plain assignments with no checks; the non-null guarantee comes from bind, which never
    // reaches this constructor when a lookup has failed.
    this.rootView = rootView;
    this.accountStatus = accountStatus;
    this.advancedContainer = advancedContainer;
    this.batteryStatus = batteryStatus;
    this.btnAdvanced = btnAdvanced;
    this.btnAssignKey = btnAssignKey;
    this.btnBatterySettings = btnBatterySettings;
    this.btnCancelPin = btnCancelPin;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnGoogleSignIn = btnGoogleSignIn;
    this.btnInstallUpdate = btnInstallUpdate;
    this.btnInvite = btnInvite;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnProtectedApps = btnProtectedApps;
    this.btnRegister = btnRegister;
    this.btnResetCounters = btnResetCounters;
    this.btnSmsContacts = btnSmsContacts;
    this.btnTest = btnTest;
    this.btnWitnesses = btnWitnesses;
    this.cancelPinStatus = cancelPinStatus;
    this.cancelWindowLabel = cancelWindowLabel;
    this.cancelWindowSlider = cancelWindowSlider;
    this.comboWarning = comboWarning;
    this.devContainer = devContainer;
    this.diagText = diagText;
    this.editContactEmail = editContactEmail;
    this.editEmail = editEmail;
    this.editPassword = editPassword;
    this.gesturesStatus = gesturesStatus;
    this.inviteResult = inviteResult;
    this.labelCustomKey = labelCustomKey;
    this.labelLongPress = labelLongPress;
    this.labelPowerGap = labelPowerGap;
    this.labelPowerPresses = labelPowerPresses;
    this.loginForm = loginForm;
    this.protectedAppsHint = protectedAppsHint;
    this.readinessCard = readinessCard;
    this.readinessTitle = readinessTitle;
    this.rowAccessibility = rowAccessibility;
    this.rowAccount = rowAccount;
    this.rowBattery = rowBattery;
    this.rowContacts = rowContacts;
    this.rowMedia = rowMedia;
    this.scroll = scroll;
    this.sectionAccount = sectionAccount;
    this.sectionContacts = sectionContacts;
    this.sliderLongPress = sliderLongPress;
    this.sliderPowerGap = sliderPowerGap;
    this.sliderPowerPresses = sliderPowerPresses;
    this.smsContactsCount = smsContactsCount;
    this.swConsume = swConsume;
    this.swCustom = swCustom;
    this.swFreeButtons = swFreeButtons;
    this.swPower = swPower;
    this.swRecBadge = swRecBadge;
    this.swSwallow = swSwallow;
    this.swVibrate = swVibrate;
    this.swVolCombo = swVolCombo;
    this.swVolDownDouble = swVolDownDouble;
    this.swVolDownLong = swVolDownLong;
    this.swVolUpLong = swVolUpLong;
    this.swWarningEnabled = swWarningEnabled;
    this.uiLanguage = uiLanguage;
    this.updateStatus = updateStatus;
    this.warningLanguage = warningLanguage;
    this.warningLanguageLayout = warningLanguageLayout;
  }

  /**
   * Satisfies ViewBinding; the covariant ScrollView return type lets callers use scrolling methods
   * on the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the returned root has no parent and no layout params from a
   * container until the caller attaches it, for example with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent to LayoutInflater.inflate with attachToRoot false lets the inflater build
   * layout params that match the parent's type while still returning the inflated root itself.
   * Attaching is done separately afterwards, so the root, not the parent, is what bind receives.
   * When attachToParent is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // addView runs before bind, so the views are already in the parent's hierarchy when the
      // lookups run; if bind then throws, the root stays attached to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ScrollView and which contains every id looked up below,
   * whether it came from inflate or was inflated elsewhere. findChildViewById returns a generic
   * type that is cast to the declared local type at each assignment, so a view of the wrong class
   * under a matching id fails there with ClassCastException instead of being reported as missing.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block is a single exit for every failed lookup: each check breaks out with id
    // still holding the id just tried, and the block ends with a return, so control reaches the
    // code after it only through a break. id is assigned before every break, which satisfies
    // Java's definite-assignment rule for its use after the block.
    missingId: {
      // Lookups run in this fixed order and stop at the first null, so when several views are
      // missing only the earliest is reported. For example, if both btnLogin and swPower are
      // absent, the message names btnLogin because its check comes first.
      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.advancedContainer;
      LinearLayout advancedContainer = ViewBindings.findChildViewById(rootView, id);
      if (advancedContainer == null) {
        break missingId;
      }

      id = R.id.batteryStatus;
      TextView batteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (batteryStatus == null) {
        break missingId;
      }

      id = R.id.btnAdvanced;
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnAssignKey;
      MaterialButton btnAssignKey = ViewBindings.findChildViewById(rootView, id);
      if (btnAssignKey == null) {
        break missingId;
      }

      id = R.id.btnBatterySettings;
      MaterialButton btnBatterySettings = ViewBindings.findChildViewById(rootView, id);
      if (btnBatterySettings == null) {
        break missingId;
      }

      id = R.id.btnCancelPin;
      MaterialButton btnCancelPin = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelPin == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnGoogleSignIn;
      MaterialButton btnGoogleSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleSignIn == null) {
        break missingId;
      }

      id = R.id.btnInstallUpdate;
      MaterialButton btnInstallUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallUpdate == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      MaterialButton btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnProtectedApps;
      MaterialButton btnProtectedApps = ViewBindings.findChildViewById(rootView, id);
      if (btnProtectedApps == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnResetCounters;
      MaterialButton btnResetCounters = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCounters == null) {
        break missingId;
      }

      id = R.id.btnSmsContacts;
      MaterialButton btnSmsContacts = ViewBindings.findChildViewById(rootView, id);
      if (btnSmsContacts == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnWitnesses;
      MaterialButton btnWitnesses = ViewBindings.findChildViewById(rootView, id);
      if (btnWitnesses == null) {
        break missingId;
      }

      id = R.id.cancelPinStatus;
      TextView cancelPinStatus = ViewBindings.findChildViewById(rootView, id);
      if (cancelPinStatus == null) {
        break missingId;
      }

      id = R.id.cancelWindowLabel;
      TextView cancelWindowLabel = ViewBindings.findChildViewById(rootView, id);
      if (cancelWindowLabel == null) {
        break missingId;
      }

      id = R.id.cancelWindowSlider;
      Slider cancelWindowSlider = ViewBindings.findChildViewById(rootView, id);
      if (cancelWindowSlider == null) {
        break missingId;
      }

      id = R.id.comboWarning;
      TextView comboWarning = ViewBindings.findChildViewById(rootView, id);
      if (comboWarning == null) {
        break missingId;
      }

      id = R.id.devContainer;
      LinearLayout devContainer = ViewBindings.findChildViewById(rootView, id);
      if (devContainer == null) {
        break missingId;
      }

      id = R.id.diagText;
      TextView diagText = ViewBindings.findChildViewById(rootView, id);
      if (diagText == null) {
        break missingId;
      }

      id = R.id.editContactEmail;
      TextInputEditText editContactEmail = ViewBindings.findChildViewById(rootView, id);
      if (editContactEmail == null) {
        break missingId;
      }

      id = R.id.editEmail;
      TextInputEditText editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.gesturesStatus;
      TextView gesturesStatus = ViewBindings.findChildViewById(rootView, id);
      if (gesturesStatus == null) {
        break missingId;
      }

      id = R.id.inviteResult;
      TextView inviteResult = ViewBindings.findChildViewById(rootView, id);
      if (inviteResult == null) {
        break missingId;
      }

      id = R.id.labelCustomKey;
      TextView labelCustomKey = ViewBindings.findChildViewById(rootView, id);
      if (labelCustomKey == null) {
        break missingId;
      }

      id = R.id.labelLongPress;
      TextView labelLongPress = ViewBindings.findChildViewById(rootView, id);
      if (labelLongPress == null) {
        break missingId;
      }

      id = R.id.labelPowerGap;
      TextView labelPowerGap = ViewBindings.findChildViewById(rootView, id);
      if (labelPowerGap == null) {
        break missingId;
      }

      id = R.id.labelPowerPresses;
      TextView labelPowerPresses = ViewBindings.findChildViewById(rootView, id);
      if (labelPowerPresses == null) {
        break missingId;
      }

      id = R.id.loginForm;
      LinearLayout loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.protectedAppsHint;
      TextView protectedAppsHint = ViewBindings.findChildViewById(rootView, id);
      if (protectedAppsHint == null) {
        break missingId;
      }

      id = R.id.readinessCard;
      MaterialCardView readinessCard = ViewBindings.findChildViewById(rootView, id);
      if (readinessCard == null) {
        break missingId;
      }

      id = R.id.readinessTitle;
      TextView readinessTitle = ViewBindings.findChildViewById(rootView, id);
      if (readinessTitle == null) {
        break missingId;
      }

      id = R.id.rowAccessibility;
      // The row is fetched as a plain View because this class stores the row's binding, not the
      // row's own class. The null check runs before ItemReadinessRowBinding.bind, so a missing row
      // reports this row's id rather than failing inside the nested binding.
      View rowAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (rowAccessibility == null) {
        break missingId;
      }
      // The nested bind resolves the row's own children; the same find, check and wrap pattern
      // repeats for the four rows below, one nested binding per row.
      ItemReadinessRowBinding binding_rowAccessibility = ItemReadinessRowBinding.bind(rowAccessibility);

      id = R.id.rowAccount;
      View rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }
      ItemReadinessRowBinding binding_rowAccount = ItemReadinessRowBinding.bind(rowAccount);

      id = R.id.rowBattery;
      View rowBattery = ViewBindings.findChildViewById(rootView, id);
      if (rowBattery == null) {
        break missingId;
      }
      ItemReadinessRowBinding binding_rowBattery = ItemReadinessRowBinding.bind(rowBattery);

      id = R.id.rowContacts;
      View rowContacts = ViewBindings.findChildViewById(rootView, id);
      if (rowContacts == null) {
        break missingId;
      }
      ItemReadinessRowBinding binding_rowContacts = ItemReadinessRowBinding.bind(rowContacts);

      id = R.id.rowMedia;
      View rowMedia = ViewBindings.findChildViewById(rootView, id);
      if (rowMedia == null) {
        break missingId;
      }
      ItemReadinessRowBinding binding_rowMedia = ItemReadinessRowBinding.bind(rowMedia);

      // No lookup here: the root itself is the scroll view, so this line can fail only with
      // ClassCastException, when rootView is not a ScrollView. Unlike the lookups, it cannot break
      // out of the block.
      ScrollView scroll = (ScrollView) rootView;

      id = R.id.sectionAccount;
      TextView sectionAccount = ViewBindings.findChildViewById(rootView, id);
      if (sectionAccount == null) {
        break missingId;
      }

      id = R.id.sectionContacts;
      TextView sectionContacts = ViewBindings.findChildViewById(rootView, id);
      if (sectionContacts == null) {
        break missingId;
      }

      id = R.id.sliderLongPress;
      Slider sliderLongPress = ViewBindings.findChildViewById(rootView, id);
      if (sliderLongPress == null) {
        break missingId;
      }

      id = R.id.sliderPowerGap;
      Slider sliderPowerGap = ViewBindings.findChildViewById(rootView, id);
      if (sliderPowerGap == null) {
        break missingId;
      }

      id = R.id.sliderPowerPresses;
      Slider sliderPowerPresses = ViewBindings.findChildViewById(rootView, id);
      if (sliderPowerPresses == null) {
        break missingId;
      }

      id = R.id.smsContactsCount;
      TextView smsContactsCount = ViewBindings.findChildViewById(rootView, id);
      if (smsContactsCount == null) {
        break missingId;
      }

      id = R.id.swConsume;
      MaterialSwitch swConsume = ViewBindings.findChildViewById(rootView, id);
      if (swConsume == null) {
        break missingId;
      }

      id = R.id.swCustom;
      MaterialSwitch swCustom = ViewBindings.findChildViewById(rootView, id);
      if (swCustom == null) {
        break missingId;
      }

      id = R.id.swFreeButtons;
      MaterialSwitch swFreeButtons = ViewBindings.findChildViewById(rootView, id);
      if (swFreeButtons == null) {
        break missingId;
      }

      id = R.id.swPower;
      MaterialSwitch swPower = ViewBindings.findChildViewById(rootView, id);
      if (swPower == null) {
        break missingId;
      }

      id = R.id.swRecBadge;
      MaterialSwitch swRecBadge = ViewBindings.findChildViewById(rootView, id);
      if (swRecBadge == null) {
        break missingId;
      }

      id = R.id.swSwallow;
      MaterialSwitch swSwallow = ViewBindings.findChildViewById(rootView, id);
      if (swSwallow == null) {
        break missingId;
      }

      id = R.id.swVibrate;
      MaterialSwitch swVibrate = ViewBindings.findChildViewById(rootView, id);
      if (swVibrate == null) {
        break missingId;
      }

      id = R.id.swVolCombo;
      MaterialSwitch swVolCombo = ViewBindings.findChildViewById(rootView, id);
      if (swVolCombo == null) {
        break missingId;
      }

      id = R.id.swVolDownDouble;
      MaterialSwitch swVolDownDouble = ViewBindings.findChildViewById(rootView, id);
      if (swVolDownDouble == null) {
        break missingId;
      }

      id = R.id.swVolDownLong;
      MaterialSwitch swVolDownLong = ViewBindings.findChildViewById(rootView, id);
      if (swVolDownLong == null) {
        break missingId;
      }

      id = R.id.swVolUpLong;
      MaterialSwitch swVolUpLong = ViewBindings.findChildViewById(rootView, id);
      if (swVolUpLong == null) {
        break missingId;
      }

      id = R.id.swWarningEnabled;
      MaterialSwitch swWarningEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swWarningEnabled == null) {
        break missingId;
      }

      id = R.id.uiLanguage;
      MaterialAutoCompleteTextView uiLanguage = ViewBindings.findChildViewById(rootView, id);
      if (uiLanguage == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.warningLanguage;
      MaterialAutoCompleteTextView warningLanguage = ViewBindings.findChildViewById(rootView, id);
      if (warningLanguage == null) {
        break missingId;
      }

      // Last lookup; once it succeeds every local passed to the constructor has been found, and
      // construction can go ahead.
      id = R.id.warningLanguageLayout;
      TextInputLayout warningLanguageLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningLanguageLayout == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so getRoot and scroll return the same
      // object. Arguments follow the constructor's parameter order exactly, and the five row
      // arguments are the nested bindings, not the raw row views found above.
      return new ActivitySettingsBinding((ScrollView) rootView, accountStatus, advancedContainer,
          batteryStatus, btnAdvanced, btnAssignKey, btnBatterySettings, btnCancelPin,
          btnCheckUpdate, btnGoogleSignIn, btnInstallUpdate, btnInvite, btnLogin, btnLogout,
          btnProtectedApps, btnRegister, btnResetCounters, btnSmsContacts, btnTest, btnWitnesses,
          cancelPinStatus, cancelWindowLabel, cancelWindowSlider, comboWarning, devContainer,
          diagText, editContactEmail, editEmail, editPassword, gesturesStatus, inviteResult,
          labelCustomKey, labelLongPress, labelPowerGap, labelPowerPresses, loginForm,
          protectedAppsHint, readinessCard, readinessTitle, binding_rowAccessibility, binding_rowAccount,
          binding_rowBattery, binding_rowContacts, binding_rowMedia, scroll, sectionAccount,
          sectionContacts, sliderLongPress, sliderPowerGap, sliderPowerPresses, smsContactsCount,
          swConsume, swCustom, swFreeButtons, swPower, swRecBadge, swSwallow, swVibrate, swVolCombo,
          swVolDownDouble, swVolDownLong, swVolUpLong, swWarningEnabled, uiLanguage, updateStatus,
          warningLanguage, warningLanguageLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/name form, so the message shows a readable name ending in, for example,
    // id/btnLogin instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with unresolved
    // views; the layout must therefore contain every id this method looks up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
