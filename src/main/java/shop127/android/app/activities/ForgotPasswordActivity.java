package shop127.android.app.activities;

import android.os.Bundle;
import android.os.Messenger;
import android.widget.EditText;

import shop127.android.app.R;

/**
 * Forgot password: the store sends a password reset email to the account with the email given
 * (req 8 [forgot_password]). Success says so and closes the screen; a refusal of the store shows
 * its message.
 */
public class ForgotPasswordActivity extends BaseActivity {

    private final Messenger replies = closeOnSuccess(8, "forgot_password");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setToolbarTitle(getString(R.string.title_forgot_password));
        findViewById(R.id.btn_forgot_send).setOnClickListener(v -> send());
    }

    @Override
    protected void onFormDone(String resultKey) {
        showMessage(getString(R.string.reset_password_sent));
        super.onFormDone(resultKey);
    }

    private void send() {
        String email = ((EditText) findViewById(R.id.editTxt_forgot_email)).getText().toString().trim();
        int error = email.isEmpty() ? R.string.please_enter_email
                : !appHelper.isValidEmail(email) ? R.string.please_enter_valid_email
                : !networkChecker.isConnected() ? R.string.check_internet : 0;
        if (error != 0) {
            showMessage(getString(error));
            return;
        }
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.forgot_password));
        request.putString(getString(R.string.email), email);
        sendRequest(8, request, replies);
    }
}
