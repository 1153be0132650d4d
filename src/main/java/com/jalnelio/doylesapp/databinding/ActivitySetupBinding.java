/*
 * Binds the setup form, whose root is a ScrollView, to thirteen typed fields. They are the
 * advanced-section LinearLayout, three buttons, six TextInputEditText fields, a switch, a
 * RadioGroup and a status TextView. inflate builds the tree from activity_setup and calls bind,
 * which resolves the ids in alphabetical order of their names. On the first id that is missing,
 * bind throws a NullPointerException with that id's resource name. Because every view is required,
 * the advanced section and its fields must exist in the tree; a hidden view is still found, since
 * lookup by id does not depend on visibility.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_setup.xml}: server and identity fields, the advanced Access fields,
 * options, theme choice (theme_light / theme_dark / theme_system) and the test / register
 * buttons.
 */
public final class ActivitySetupBinding implements ViewBinding {
  /**
   * A ScrollView accepts only one direct child, so the bound views all sit below that child; the
   * lookups search the whole subtree and still find them.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Found like any other view whatever its visibility, so the Access fields inside it are bound
   * even while the section is hidden.
   */
  @NonNull
  public final LinearLayout advanced;

  @NonNull
  public final Button btnAdvanced;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final TextInputEditText etAccessId;

  @NonNull
  public final TextInputEditText etAccessSecret;

  @NonNull
  public final TextInputEditText etAppToken;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final SwitchMaterial switchMapInApp;

  /**
   * Bound as a RadioGroup only; the radio buttons inside it are not fields here, so bind does not
   * require them.
   */
  @NonNull
  public final RadioGroup themeGroup;

  @NonNull
  public final TextView tvStatus;

  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull LinearLayout advanced,
      @NonNull Button btnAdvanced, @NonNull Button btnRegister, @NonNull Button btnTest,
      @NonNull TextInputEditText etAccessId, @NonNull TextInputEditText etAccessSecret,
      @NonNull TextInputEditText etAppToken, @NonNull TextInputEditText etName,
      @NonNull TextInputEditText etPhone, @NonNull TextInputEditText etServerUrl,
      @NonNull SwitchMaterial switchMapInApp, @NonNull RadioGroup themeGroup,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.advanced = advanced;
    this.btnAdvanced = btnAdvanced;
    this.btnRegister = btnRegister;
    this.btnTest = btnTest;
    this.etAccessId = etAccessId;
    this.etAccessSecret = etAccessSecret;
    this.etAppToken = etAppToken;
    this.etName = etName;
    this.etPhone = etPhone;
    this.etServerUrl = etServerUrl;
    this.switchMapInApp = switchMapInApp;
    this.themeGroup = themeGroup;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView rather than its content, so code that adds this root elsewhere moves
    // the whole scrolling form.
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the ScrollView gets no layout params from its XML and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Left without an initial value; each lookup below assigns it first, which is what makes it
    // definitely assigned where the throw reads it.
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
    missingId: {
      id = R.id.advanced;
      LinearLayout advanced = ViewBindings.findChildViewById(rootView, id);
      if (advanced == null) {
        break missingId;
      }

      id = R.id.btn_advanced;
      Button btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_test;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.et_access_id;
      TextInputEditText etAccessId = ViewBindings.findChildViewById(rootView, id);
      if (etAccessId == null) {
        break missingId;
      }

      id = R.id.et_access_secret;
      TextInputEditText etAccessSecret = ViewBindings.findChildViewById(rootView, id);
      if (etAccessSecret == null) {
        break missingId;
      }

      id = R.id.et_app_token;
      TextInputEditText etAppToken = ViewBindings.findChildViewById(rootView, id);
      if (etAppToken == null) {
        break missingId;
      }

      id = R.id.et_name;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_phone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      // The lookup matches by id only; a view with this id that is not a SwitchMaterial fails this
      // assignment's implicit cast with ClassCastException rather than the missing-view message.
      id = R.id.switch_map_in_app;
      SwitchMaterial switchMapInApp = ViewBindings.findChildViewById(rootView, id);
      if (switchMapInApp == null) {
        break missingId;
      }

      // The RadioGroup type is enforced by the same implicit cast, so a plain LinearLayout holding
      // radio buttons under theme_group would throw ClassCastException here.
      id = R.id.theme_group;
      RadioGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast requires a ScrollView root.
      return new ActivitySetupBinding((ScrollView) rootView, advanced, btnAdvanced, btnRegister,
          btnTest, etAccessId, etAccessSecret, etAppToken, etName, etPhone, etServerUrl,
          switchMapInApp, themeGroup, tvStatus);
    }
    // For example, if et_phone is absent, the eight lookups from advanced to et_name succeed, the
    // ninth breaks out with id at R.id.et_phone, and et_server_url, switch_map_in_app, theme_group
    // and tv_status are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
