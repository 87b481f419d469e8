/*
 * Binds a screen's alert-settings controls to stored values and to dialogs. bind() seeds the
 * slider and attaches listeners, then refresh() redraws the PIN status, the PIN button text and
 * the contact count from storage. Every dialog that saves calls refresh() afterwards, so the
 * labels follow what is stored. The PIN and contact dialogs stay open on invalid input, and adding
 * a contact ends with a request for the SMS send permission.
 */
package help.recourse.app

import android.Manifest
import android.content.pm.PackageManager
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider

/**
 * Настройки тревоги: окно отмены после нажатия, PIN-код отмены, список адресатов SMS
 * и запрос разрешения на отправку SMS.
 */
class AlertSettings(
    private val activity: AppCompatActivity,
    private val windowLabel: TextView,
    private val windowSlider: Slider,
    private val pinStatus: TextView,
    private val pinButton: MaterialButton,
    private val smsCount: TextView,
    private val smsButton: MaterialButton,
) {
    /**
     * Written only by the slider listener; the window shown on the slider is read back through
     * CancelPin.windowSec.
     */
    private val prefs = Prefs(activity)

    /**
     * Meant to be called once per set of views: each call adds one more slider change listener.
     */
    fun bind() {
        // The stored window is rounded to the nearest ten and clamped to the allowed range. For
        // example, 47 s gives 4.7, which rounds to 5, so the slider shows 50 s.
        windowSlider.value = (Math.round(CancelPin.windowSec(activity) / 10f) * 10f)
            .coerceIn(CancelPin.MIN_WINDOW_SEC.toFloat(), CancelPin.MAX_WINDOW_SEC.toFloat())
        // This listener is added after the initial value is set, so the startup assignment does
        // not trigger it and refresh() draws the first label. The label follows every change, but
        // only a user drag is written to preferences.
        windowSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) prefs.cancelWindowSec = value.toInt()
            updateWindowLabel()
        }
        pinButton.setOnClickListener { askNewPin() }
        smsButton.setOnClickListener { showSmsContacts() }
        refresh()
    }

    /**
     * Reads everything anew from storage with no cached state, so it can follow any save.
     */
    fun refresh() {
        updateWindowLabel()
        val hasPin = CancelPin.isSet(activity)
        pinStatus.text = activity.getString(if (hasPin) R.string.cancel_pin_set else R.string.cancel_pin_not_set)
        pinButton.text = activity.getString(
            if (hasPin) R.string.btn_cancel_pin_change else R.string.btn_cancel_pin_set
        )
        smsCount.text = activity.getString(R.string.sms_contacts_count, SmsAlerts.load(activity).size)
    }

    private fun updateWindowLabel() {
        windowLabel.text = activity.getString(R.string.alert_window_label, windowSlider.value.toInt())
    }

    /**
     * Numeric password-style field capped at CancelPin.MAX_LENGTH characters. It is excluded from
     * autofill so an autofill service does not offer to store the PIN.
     */
    private fun pinField(@StringRes hint: Int) = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        this.hint = activity.getString(hint)
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(CancelPin.MAX_LENGTH))
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }

    /**
     * Turns 20 dp into pixels for the side padding, with half of that on top and none below. At
     * density 2.0 this gives 40 px on the sides and 20 px on top.
     */
    private fun column(vararg fields: EditText) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
        fields.forEach {
            addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun askNewPin() {
        val first = pinField(R.string.cancel_pin_field)
        val second = pinField(R.string.cancel_pin_repeat)
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.cancel_pin_dialog_title)
            .setMessage(R.string.cancel_pin_dialog_message)
            .setView(column(first, second))
            .setPositiveButton(R.string.btn_save, null) // переопределяем ниже — диалог не закрываем при ошибке
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The click handler can only be replaced here, because getButton returns the button only
        // once the dialog is showing. The replacement handler no longer dismisses the dialog on
        // its own.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = first.text.toString()
                // Format problems reported by CancelPin.check come first, and both LENGTH and
                // NOT_DIGITS share the length message. The repeat field is compared only when
                // check reports neither of those nor TOO_SIMPLE. Every error is shown on the first
                // field.
                val error = when (CancelPin.check(pin)) {
                    CancelPin.Problem.LENGTH, CancelPin.Problem.NOT_DIGITS ->
                        activity.getString(R.string.cancel_pin_error_length, CancelPin.MIN_LENGTH, CancelPin.MAX_LENGTH)
                    CancelPin.Problem.TOO_SIMPLE -> activity.getString(R.string.cancel_pin_error_simple)
                    else -> if (pin != second.text.toString())
                        activity.getString(R.string.cancel_pin_error_mismatch) else null
                }
                if (error != null) {
                    first.error = error
                    return@setOnClickListener
                }
                // Saves, then refreshes so the status and button switch to their "set" texts.
                CancelPin.save(activity, pin)
                Toast.makeText(activity, R.string.cancel_pin_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                refresh()
            }
        }
        dialog.show()
    }

    private fun showSmsContacts() {
        val contacts = SmsAlerts.load(activity)
        // Labels keep the same order and indices as contacts, which confirmRemove relies on. A
        // blank name shows the phone number alone.
        val labels = contacts.map {
            if (it.name.isBlank()) it.phone else "${it.name} — ${it.phone}"
        }.toTypedArray()

        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.sms_contacts_title)
            .setPositiveButton(R.string.btn_sms_add) { _, _ -> askNewSmsContact() }
            .setNegativeButton(R.string.btn_close, null)
        if (labels.isEmpty()) {
            builder.setMessage(R.string.sms_contacts_empty)
        } else {
            // Тап по адресату — убрать его (с подтверждением).
            builder.setItems(labels) { _, which -> confirmRemove(contacts, which) }
        }
        builder.show()
    }

    /**
     * Removes by position from the list captured when the contact dialog opened. It saves that
     * snapshot minus the chosen entry and does not reload storage.
     */
    private fun confirmRemove(contacts: List<SmsAlerts.Contact>, index: Int) {
        val target = contacts[index]
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.sms_contact_remove_title)
            .setMessage(target.phone)
            .setPositiveButton(R.string.sms_contact_remove) { _, _ ->
                SmsAlerts.save(activity, contacts.filterIndexed { i, _ -> i != index })
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun askNewSmsContact() {
        val name = EditText(activity).apply {
            hint = activity.getString(R.string.sms_contact_name)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        }
        val phone = EditText(activity).apply {
            hint = activity.getString(R.string.sms_contact_phone)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.btn_sms_add)
            .setView(column(name, phone))
            .setPositiveButton(R.string.btn_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A null from normalizePhone rejects the input; the error appears on the phone
                // field and the dialog stays open.
                val normalized = SmsAlerts.normalizePhone(phone.text.toString())
                if (normalized == null) {
                    phone.error = activity.getString(R.string.sms_contact_phone_invalid)
                    return@setOnClickListener
                }
                // Appends to a fresh load, so the new contact goes last. The name is trimmed and
                // may be empty.
                SmsAlerts.save(
                    activity,
                    SmsAlerts.load(activity) + SmsAlerts.Contact(name.text.toString().trim(), normalized),
                )
                dialog.dismiss()
                refresh()
                // Runs after every added contact and only asks when SEND_SMS is not yet granted.
                requestSmsPermission()
            }
        }
        dialog.show()
    }

    private fun requestSmsPermission() {
        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions; the activity's permission-result callback
         * receives it back to identify this request.
         */
        const val REQUEST_SMS = 4711
    }
}
