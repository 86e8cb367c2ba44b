package shop127.android.app.activities;

import android.os.Bundle;
import android.os.Messenger;
import android.widget.EditText;

import shop127.android.app.R;

/**
 * Sign-up of a new customer (req 8 [register]), who is then signed in: returns "register" = 10.
 * A refusal of the store shows its message.
 */
public class LoginRegisterActivity extends BaseActivity {

    private final Messenger replies = closeOnSuccess(8, "register");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        setToolbarTitle(getString(R.string.title_register));
        findViewById(R.id.btn_register).setOnClickListener(v -> register());
    }

    private void register() {
        EditText email = (EditText) findViewById(R.id.editTxt_register_email);
        EditText password = (EditText) findViewById(R.id.editTxt_register_password);
        if (isFieldEmpty(email)) {
            showMessage(getString(R.string.please_enter_email));
            return;
        }
        if (isFieldEmpty(password)) {
            showMessage(getString(R.string.please_enter_password));
            return;
        }
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.register));
        request.putString(getString(R.string.first_name), text(R.id.editTxt_register_first_name));
        request.putString(getString(R.string.last_name), text(R.id.editTxt_register_last_name));
        request.putString(getString(R.string.email), text(R.id.editTxt_register_email));
        request.putString(getString(R.string.password), password.getText().toString());
        sendRequest(8, request, replies);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
