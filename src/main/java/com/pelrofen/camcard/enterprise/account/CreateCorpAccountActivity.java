/*
 * Collects the details for a new corporate account, either by mobile number or by email, and
 * starts the matching server step. Each text change re-runs the check that enables the next
 * button. Pressing next first requires the agreement checkbox, then validateInput. After that,
 * mobile mode sends a verification code and opens VerifyMobileActivity, while email mode sends an
 * activation email and hands the result to CorpRegisterCallback. A country-code list is loaded in
 * the background and moved so that the selected country sits first. The plan count received in the
 * intent is passed on to each follow-up screen.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.entity.SelectEmailOrMobileEntity;
import com.pelrofen.webview.WebViewActivity;

import java.util.List;

import app.address.EmailFormatter;
import app.res.DialogHelper;
import app.util.UrlUtils;
import eventlog.EventLogger;

public class CreateCorpAccountActivity extends ActionBarActivity implements
        View.OnClickListener, TextWatcher {

  public static final String EXTRA_AREA_CODE = "EXTRA_AREA_CODE";
  public static final String EXTRA_MOBILE = "EXTRA_MOBILE";
  public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
  public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
  public static final String EXTRA_NAME = "EXTRA_NAME";
  public static final String EXTRA_COMPANY = "EXTRA_COMPANY";

  /**
   * 创建企业注册账号采用的方式
   */
  private enum RegisterType {
    CREATE_BY_MOBILE,
    CREATE_BY_EMAIL
  }

  /**
   * The fields from here to mobileInput belong to mobile mode, which shows or hides
   * mobileContainer as a whole.
   */
  private View mobileContainer = null;
  private View phoneAreaLayout = null;
  private TextView countryText = null;
  private TextView codeText = null;
  private EditText mobileInput = null;

  /**
   * Left package-private so that CorpRegisterCallback can read the entered values when the server
   * answers.
   */
  AutoCompleteTextView emailInput = null;
  EditText passwordInput = null;
  EditText nameInput = null;
  EditText companyInput = null;
  EditText emailMobileInput = null;

  private Button nextButton = null;

  private ListView countryList = null;
  private CountryCode selectedCountry;
  private CountryCodeAdapter countryAdapter = null;
  /**
   * Raw list of CountryCode objects, reordered so the selected country is at index 0.
   */
  private List countryCodes;
  private RegisterType registerType = RegisterType.CREATE_BY_MOBILE;
  private CheckBox agreeCheckBox;
  private TextView agreementText;
  private TextView switchMethodText;
  /**
   * Read from the launching intent in onCreate; it defaults to 0 when the extra is missing.
   */
  int planCount;

  /**
   * Enables the next button only when every field the current mode requires is non-blank after
   * trimming. Mobile mode ignores the email field and email mode ignores the mobile field. The
   * optional emailMobileInput is never required.
   */
  private void updateNextButtonState() {
    String mobile = mobileInput.getText().toString().trim();
    String email = emailInput.getText().toString().trim();
    String password = passwordInput.getText().toString().trim();
    String name = nameInput.getText().toString().trim();
    String company = companyInput.getText().toString().trim();

    if (registerType == RegisterType.CREATE_BY_EMAIL) {
      if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils
              .isEmpty(name) && !TextUtils.isEmpty(company)) {
        nextButton.setEnabled(true);
      } else {
        nextButton.setEnabled(false);
      }
    } else if (registerType == RegisterType.CREATE_BY_MOBILE) {
      if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(password) && !TextUtils
              .isEmpty(name) && !TextUtils.isEmpty(company)) {
        nextButton.setEnabled(true);
      } else {
        nextButton.setEnabled(false);
      }
    }
  }

  // 自动登录
  final void autoLogin(String email, String pwd) {
    // Called from LoginDialogListener after registration reports an error, to log in with the
    // credentials that were just entered.
    String userName = email;

    String deviceType = "Android-" + Build.MODEL;

    String pp = BcrApplication.TS_CLIENT_ID;
    String app = BcrApplication.CLIENT_APP;

    // LoginTask is an inner class of LoginAccountFragment, so a fragment instance bound to this
    // activity has to exist before the task can be built.
    LoginAccountFragment loginFragment = new LoginAccountFragment();
    loginFragment.setActivity(this);
    LoginAccountFragment.LoginTask loginTask = loginFragment.new LoginTask(this);
    loginTask.setLoginListener(new LoginAccountFragment.LoginListener() {

      @Override
      public void verifying() {
        // 验证中
      }

      @Override
      public void onLogin() {
        Intent intent = new Intent(CreateCorpAccountActivity.this,
                MainFrameActivity.class);
        // Clearing the task means the back button cannot return to the registration screens after
        // a successful login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_IS_FROM_COMPLETE_VERIFY", false);
        intent.putExtra("EXTRA_GOMAIN", true);
        startActivity(intent);
        finish();
      }

      // Both verifying and onError are empty, so a failed login leaves the user on this form with
      // no further action.
      @Override
      public void onError() {
        // 登录出错
      }
    });
    // The argument order is user name, password, device type, then the two BcrApplication values,
    // and LoginTask receives them in that order.
    loginTask.execute(userName, pwd, deviceType, pp, app);
  }

  private void loadCountryCodes() {
    AsyncTask<Void,Void,CountryCode> task = new AsyncTask<Void, Void, CountryCode>() {
      @Override
      protected void onPreExecute() {
        // The area picker stays disabled until onPostExecute has built countryAdapter, because
        // opening the list calls notifyDataSetInvalidated on that adapter.
        phoneAreaLayout.setEnabled(false);
      }

      @Override
      protected CountryCode doInBackground(Void... params) {
        // A default country is looked up through CardUtils only when none has been chosen yet.
        if (selectedCountry == null) {
          SelectEmailOrMobileEntity entity = CardUtils.getMobileDetails(CreateCorpAccountActivity.this, null);
          selectedCountry = entity.mCountryCode;
        }
        return selectedCountry;
      }

      @Override
      protected void onPostExecute(CountryCode country) {
        // 加载区号和国家码。
        countryCodes =  CardUtils.getCountryCodes(CreateCorpAccountActivity.this);
        
        // Swaps selectedCountry for the equal instance held in the freshly loaded list. It is then
        // reinserted at index 0, so with [A, B, C] and B selected the list becomes [B, A, C]. A
        // country that is missing from the list is simply added at the front.
        int index = countryCodes.indexOf(selectedCountry);
        if (index > -1) {
          selectedCountry = (CountryCode) countryCodes.remove(index);
        }
        countryText.setText(selectedCountry.getCountry());
        codeText.setText("+" + selectedCountry.getCode());
        phoneAreaLayout.setEnabled(true);

        // 选择国家码。
        countryCodes.remove(selectedCountry);
        countryCodes.add(0, selectedCountry);

        countryAdapter = new CountryCodeAdapter(CreateCorpAccountActivity.this, 0, 0, countryCodes);

        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
            // After each pick the list is reloaded from CardUtils, which drops the earlier
            // ordering, and only the newly chosen country is moved to the top.
            CountryCode code = (CountryCode) parent
                .getItemAtPosition(position);
            String countryCode = code.getCode();
            String country = code.getCountry();

            countryText.setText(country);
            codeText.setText("+" + countryCode);
            selectedCountry = code;
            countryList.setVisibility(View.GONE);

            countryCodes = CardUtils.getCountryCodes(CreateCorpAccountActivity.this);

            countryCodes.remove(selectedCountry);
            countryCodes.add(0, selectedCountry);

            // Both the adapter's getItem and its blue highlight read from the replaced list and
            // from selectedCountry, so the notify call repaints the new order and colours.
            countryAdapter.setCountryCodeList(countryCodes);
            countryAdapter.notifyDataSetChanged();
          }
        });
      }
    };
    task.execute();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_corp_account);
    initViews();
    Intent intent = getIntent();
    // This runs after initViews, so the asynchronous country load has already been started by the
    // time planCount is set.
    planCount = intent.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0);
  }

  private void initViews() {
    findViewById(R.id.create_account_with_camcard_account_btn).setOnClickListener(this);

    mobileContainer = findViewById(R.id.container_mobile);
    phoneAreaLayout = findViewById(R.id.layout_select_phone_area);
    phoneAreaLayout.setOnClickListener(this);
    countryText = (TextView) findViewById(R.id.txt_select_phone_area_country);
    codeText = (TextView) findViewById(R.id.txt_select_phone_area_code);
    mobileInput = (EditText) findViewById(R.id.edit_mobile_input);
    emailInput = (AutoCompleteTextView) findViewById(R.id.edit_email_input);
    passwordInput = (EditText) findViewById(R.id.edit_pwd_input);
    nameInput = (EditText) findViewById(R.id.edit_name_input);
    companyInput = (EditText) findViewById(R.id.edit_company_input);
    emailMobileInput = (EditText) findViewById(R.id.edit_email_mobile_input);
    mobileInput.addTextChangedListener(this);
    emailInput.addTextChangedListener(this);
    passwordInput.addTextChangedListener(this);
    nameInput.addTextChangedListener(this);
    companyInput.addTextChangedListener(this);
    emailMobileInput.addTextChangedListener(this);

    nextButton = (Button) findViewById(R.id.next_step_btn);
    nextButton.setOnClickListener(this);

    switchMethodText = (TextView) findViewById(R.id.switch_create_account_method_text);
    switchMethodText.setOnClickListener(this);

    agreeCheckBox = (CheckBox) findViewById(R.id.check_contracts_box);
    agreementText = (TextView) findViewById(R.id.check_contracts_txt);
    // Html.fromHtml turns the links in the agreement string into URLSpans. LinkMovementMethod is
    // needed for clicks on those spans to reach onClick.
    agreementText.setText(Html.fromHtml(getString(R.string.cc621_login_tip)));
    agreementText.setMovementMethod(LinkMovementMethod.getInstance());

    CharSequence text = agreementText.getText();
    if (text instanceof Spannable) {
      int end = text.length();
      Spannable sp = (Spannable) text;
      URLSpan[] spans = sp.getSpans(0, end, URLSpan.class);
      SpannableStringBuilder style = new SpannableStringBuilder(text);
      // Every span is cleared, including any styling the HTML produced, and only AgreementSpans
      // are added back over each original link's start and end. As a result, a click opens the
      // in-app web view and not the default handler for the link's URL.
      style.clearSpans();
      for (URLSpan span : spans) {
        AgreementSpan myURLSpan = new AgreementSpan(span.getURL());
        style.setSpan(myURLSpan, sp.getSpanStart(span),
            sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      agreementText.setText(style);
    }

    countryList = (ListView) findViewById(R.id.list_choose_country_code);
    loadCountryCodes();

    // The starting mode is mobile when either CardUtils check passes and email otherwise; the user
    // can still switch modes afterwards.
    if (CardUtils.isChinaCN(this) || CardUtils.isSouthKore(this)) {
      registerType = RegisterType.CREATE_BY_MOBILE;
    } else {
      registerType = RegisterType.CREATE_BY_EMAIL;
    }
    switchRegisterType(registerType);

    //// Begin system email auto complete.
    emailInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // This second watcher on emailInput runs alongside the activity's own watcher, which
        // handles the button state.
        String emailString = emailInput.getText().toString();
        if (emailString == null) {
          return;
        }// if
        int length = emailString.length();
        if (length <= 0) {
          return;
        }// if
        if (emailString.contains("@")) {// 自动完成
          // Suggestions are rebuilt only when the last typed character is "@", so "name@" builds
          // the adapter from EmailFormatter, while typing further characters just filters the
          // existing adapter.
          String key = emailString.subSequence(length - 1, length).toString();
          if ("@".equals(key)) {
            emailInput.setThreshold(2);
            ArrayAdapter<String> adapter = new ArrayAdapter(
                CreateCorpAccountActivity.this,
                android.R.layout.simple_list_item_1,
                EmailFormatter.getFormatedEmails(emailString));
            emailInput.setAdapter(adapter);
          }// if
        } else {
          // A threshold that the text length can never reach stops the drop-down from appearing
          // while there is no "@".
          emailInput.setThreshold(Integer.MAX_VALUE);// 相当于关闭自动完成
        }// if else
      }
    });
    //// End system email auto complete.
  }

  /**
   * Checks run in a fixed order. An invalid email format fails at once with a field error. Then
   * all empty required fields are reported together in one dialog. Then the mobile or email
   * format, and finally the password format, are checked. The method returns true only if every
   * check passes.
   */
  private boolean validateInput() {
    String email = emailInput.getText().toString().trim();
    String mobile = mobileInput.getText().toString().trim();
    String pwd = passwordInput.getText().toString().trim();
    String name = nameInput.getText().toString().trim();
    String company = companyInput.getText().toString().trim();

    // Collects the labels of empty fields separated by commas; for example, an empty password and
    // company give the password label, a comma, and the company label.
    StringBuilder stringBuilder = new StringBuilder();
    if (registerType == RegisterType.CREATE_BY_MOBILE) {
      if (TextUtils.isEmpty(mobile)) {
        stringBuilder.append(getString(R.string.c_text_phone_number));
      }
    } else if (registerType == RegisterType.CREATE_BY_EMAIL) {
      if (TextUtils.isEmpty(email)) {
        stringBuilder.append(getString(R.string.label_email));
      } else {
        if (!CardUtils.isEmailFormated(email)) {
          emailInput.setError(getString(R.string.email_format_wrong));
          emailInput.requestFocus();
          return false;
        }
      }
    }
    if (TextUtils.isEmpty(pwd)) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append(",");
      }
      stringBuilder.append(getString(R.string.c_sign_pwd_hint));
    }
    if (TextUtils.isEmpty(name)) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append(",");
      }
      stringBuilder.append(getString(R.string.name));
    }
    if (TextUtils.isEmpty(company)) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append(",");
      }
      stringBuilder.append(getString(R.string.company));
    }

    if (stringBuilder.length() > 0) {
      new DialogHelper.AlertDialogBuilder(this)
              .setTitle(R.string.dlg_title)
              .setMessage(getString(R.string.c_tips_required_fields, stringBuilder.toString()))
              .setPositiveButton(R.string.ok_button, null)
              .create().show();
      return false;
    }
    if (this.registerType == RegisterType.CREATE_BY_MOBILE) {
      // The selected country's code string is parsed as an int for the phone format check, so it
      // must be numeric.
      int countryCode = Integer.valueOf(selectedCountry.getCode());
      if (!CardUtils.isPhoneFormated(mobile, countryCode)) {
        mobileInput.requestFocus();
        mobileInput.setError(getString(R.string.c_msg_error_phone));
        return false;
      }
    } else if (this.registerType == RegisterType.CREATE_BY_EMAIL){
      if (!CardUtils.isEmailFormated(email)) {
        emailInput.requestFocus();
        emailInput.setError(getString(R.string.email_format_wrong));
        return false;
      }
    }
    if (!CardUtils.isPasswordsFormated(pwd)) {
      passwordInput.requestFocus();
      passwordInput.setError(getString(R.string.ccb1_7_10));
      return false;
    }
    return true;
  }

  /**
   * Opens agreement pages according to the link's href. Only "terms" and "privacy" are handled,
   * and any other href does nothing.
   */
  private class AgreementSpan extends ClickableSpan {
    private String url;

    public AgreementSpan(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View widget) {
      if (TextUtils.equals("terms", url)) {
        WebViewActivity.startActivity(CreateCorpAccountActivity.this,
            UrlUtils.getUrl(109));
      } else if (TextUtils.equals("privacy", url)) {
        WebViewActivity.startActivity(CreateCorpAccountActivity.this,
            UrlUtils.getUrl(107));
      }
    }
  }

  @Override
  public void onClick(View v) {
    int itemId = v.getId();
    if (itemId == R.id.create_account_with_camcard_account_btn) {
      EventLogger.print(100029);
      Intent intent = new Intent(this, CreateCorpAccountWithCamcardActivity.class);
      intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", planCount);
      startActivity(intent);
    } else if (itemId == R.id.layout_select_phone_area) { // 选择手机区号
      if (countryList.getVisibility() == View.GONE) {
        // The list opens scrolled to the top, where the selected country was placed. bringToFront
        // lets it draw over the form.
        countryList.setSelection(0);
        countryList.bringToFront();
        countryList.setVisibility(View.VISIBLE);
        countryAdapter.notifyDataSetInvalidated();
      } else {
        countryList.setVisibility(View.GONE);
      }
    } else if (itemId == R.id.next_step_btn) {
      // The agreement checkbox is checked before field validation, so an unchecked box shows only
      // the toast.
      if (!agreeCheckBox.isChecked()) { // 未同意合同
        Toast.makeText(this, getString(R.string.cc_base_4_4_register_agree), Toast.LENGTH_LONG).show();
        return;
      }
      boolean valid = validateInput();
      if (valid) {
        if (registerType == RegisterType.CREATE_BY_MOBILE) {
          EventLogger.print(100031);
          String mobile = mobileInput.getText().toString().trim();
          String areaCode = selectedCountry.getCode();
          // The success callback reads the form fields again when the server answers, then
          // replaces this screen with VerifyMobileActivity.
          SendVCodeTask task = new SendVCodeTask(CreateCorpAccountActivity.this, null, mobile, areaCode, new SendVCodeTask.SendVCodeCallback() {
            @Override
            public void onServerOk(int state) {
              Intent intent = new Intent(CreateCorpAccountActivity.this, VerifyMobileActivity.class);
              intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", planCount);
              intent.putExtra(EXTRA_AREA_CODE, selectedCountry.getCode());
              intent.putExtra(EXTRA_MOBILE, mobileInput.getText().toString().trim());
              intent.putExtra(EXTRA_PASSWORD, passwordInput.getText().toString().trim());
              intent.putExtra(EXTRA_NAME, nameInput.getText().toString().trim());
              intent.putExtra(EXTRA_COMPANY, companyInput.getText().toString().trim());
              startActivity(intent);
              finish();
            }
          });
          task.execute(new Integer[0]);
        } else {
          EventLogger.print(100030);
          String email = emailInput.getText().toString().trim();
          String name = nameInput.getText().toString().trim();
          String company = companyInput.getText().toString().trim();
          String mobile = emailMobileInput.getText().toString().trim();
          String pwd = passwordInput.getText().toString().trim();
          // The values are captured here for the task. CorpRegisterCallback also receives the
          // email and password so it can log in if registration reports an error.
          SendActivateEmailTask sendActivityTask = new SendActivateEmailTask(this, email, name, company, pwd, mobile, planCount,
                  new CorpRegisterCallback(this, email, pwd));
          sendActivityTask.execute(new Integer[0]);
        }
      }
    } else if (itemId == R.id.switch_create_account_method_text) { // 切换注册方式
      if (registerType == RegisterType.CREATE_BY_MOBILE) {
        EventLogger.print(100032);
        switchRegisterType(RegisterType.CREATE_BY_EMAIL);
      } else {
        EventLogger.print(100033);
        switchRegisterType(RegisterType.CREATE_BY_MOBILE);
      }
    }
  }

  /**
   * Email mode shows the email field and the optional emailMobileInput, and hides the whole mobile
   * container. Mobile mode does the reverse. The button state is rechecked at the end because the
   * required fields differ between modes.
   */
  private void switchRegisterType(RegisterType createType) {
    registerType = createType;
    if (createType == RegisterType.CREATE_BY_EMAIL) {
      mobileContainer.setVisibility(View.GONE);
      emailMobileInput.setVisibility(View.VISIBLE);
      emailInput.setVisibility(View.VISIBLE);
      emailInput.requestFocus();
      switchMethodText.setText(R.string.ccb1_7_48);
    } else if (createType == RegisterType.CREATE_BY_MOBILE) {
      emailMobileInput.setVisibility(View.GONE);
      emailInput.setVisibility(View.GONE);
      mobileContainer.setVisibility(View.VISIBLE);
      mobileInput.requestFocus();
      switchMethodText.setText(R.string.ccb1_7_7);
    }
    updateNextButtonState();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Shared by every input field, so any edit re-evaluates the next button.
    updateNextButtonState();
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open country list and only leaves the screen when the list is hidden.
    if (countryList.getVisibility() == View.VISIBLE) {
      countryList.setVisibility(View.GONE);
      return;
    }
    super.onBackPressed();
  }
  /**
   * Renders each country as "+code" and name, highlighting the entry equal to selectedCountry in
   * blue.
   */
  class CountryCodeAdapter extends ArrayAdapter {

    List countryCodes;

    public CountryCodeAdapter(Context context, int resource, int textViewResourceId, List<CountryCode> list) {
      super(context, resource, textViewResourceId, list);
      this.countryCodes = list;
    }

    /**
     * Reads from the adapter's own list, which setCountryCodeList can replace, instead of the list
     * the parent ArrayAdapter was built with.
     */
    @Override
    public CountryCode getItem(int position) {
      return (CountryCode) this.countryCodes.get(position);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
      if (convertView == null) {
        convertView = View.inflate(getContext(),
                R.layout.choose_countrycode, null);
      }// if
      CountryCode code = getItem(position);
      String countryCode = code.getCode();
      String country = code.getCountry();

      // 选中的国家码字体颜色蓝色显示
      TextView codeTextView = (TextView) convertView.findViewById(R.id.country_code);
      TextView countryTextView = (TextView) convertView.findViewById(R.id.regis_country_name);
      // Colours are reset to black on every bind because a recycled row may still carry the blue
      // highlight.
      codeTextView.setTextColor(getContext().getResources().getColor(R.color.color_black));
      countryTextView.setTextColor(getContext().getResources().getColor(R.color.color_black));
      if (code.equals(selectedCountry)) {
        codeTextView.setTextColor(getContext().getResources().getColor(R.color.color_blue));
        countryTextView.setTextColor(getContext().getResources().getColor(R.color.color_blue));
      }
      codeTextView.setText("+" + countryCode);
      countryTextView.setText(country);
      return convertView;
    }
    public void setCountryCodeList(List<CountryCode> list) {
      this.countryCodes = list;
    }
  }
}
