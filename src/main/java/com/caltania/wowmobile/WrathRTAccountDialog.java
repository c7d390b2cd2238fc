/*
 * The Game account dialog of the private-login realm. One form with e-mail, password and code
 * fields serves five steps: sign in, create an account, verify the e-mail with the code it was
 * sent (with resend), ask for a reset code, and set a new password with that code. Every request
 * runs on the launcher's executor through WrathRTAuthClient, which also checks the typed input;
 * its message is shown under the title. A successful sign-in writes the game identity
 * (preparePlay), remembers the login in WrathRTCredentialVault and runs signedIn. A verified
 * account or a new password is remembered too and then runs retry, which signs in from the saved
 * login. Passwords are copied out of the fields as char arrays and wiped after each request.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class WrathRTAccountDialog {
    /**
     * Each step sets which fields and links are visible, the label of the positive button, and
     * which request that button sends.
     */
    private enum Step { SIGN_IN, REGISTER, VERIFY, FORGOT, RESET }

    /** A request that may fail with a user-facing message. */
    private interface Request {
        /**
         * run reports AuthException and VaultException with their own messages, and any other
         * IOException or RuntimeException with one generic connection message.
         */
        void run() throws java.io.IOException;
    }

    private WrathRTAccountDialog() {
    }

    /**
     * Must be called on the UI thread, since it builds views. If the activity is finishing or
     * destroyed, no dialog is made. signedIn runs after a successful sign-in; retry runs after a
     * verify that had a password, or after a reset.
     */
    public static void show(Activity activity, Executor executor, File gameRoot,
                            Runnable signedIn, Runnable retry) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder builder = PublicTheme.dialog(activity);
        // 20 dp in pixels. For example, density 2.75 gives 55 px at the sides and 27 px at the
        // top, because pad / 2 is integer division.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(builder.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        TextView message = new TextView(builder.getContext());
        PublicTheme.text(message);
        message.setTextSize(14);
        EditText email = field(builder, form, "E-mail",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(builder, form, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText code = field(builder, form, "Code from the e-mail", InputType.TYPE_CLASS_TEXT);
        // Index 0 places the message above the three fields, although it was created before them.
        form.addView(message, 0);
        LinearLayout links = new LinearLayout(builder.getContext());
        links.setOrientation(LinearLayout.VERTICAL);
        form.addView(links);
        Button create = link(builder, links, "Create account");
        Button forgot = link(builder, links, "Forgot password?");
        Button haveCode = link(builder, links, "I have a code");
        Button resend = link(builder, links, "Send the code again");
        Button back = link(builder, links, "Back to sign-in");

        // The null listener here is replaced in the show listener, once the button exists.
        AlertDialog dialog = builder.setTitle("Game account")
                .setView(form)
                .setPositiveButton("Sign in", null)
                .setNegativeButton("Cancel", null)
                .create();
        // One-element arrays let the lambdas share and change the current step, and let move refer
        // to layout, which is assigned after the array is made.
        Step[] step = {Step.SIGN_IN};
        Runnable[] layout = new Runnable[1];
        // getButton returns null until the dialog is shown, hence the null check below. Sign in
        // and Create account show e-mail and password; Verify shows e-mail and code; Forgot shows
        // e-mail only; Reset shows e-mail, code and new password.
        layout[0] = () -> {
            Step current = step[0];
            password.setVisibility(current == Step.VERIFY || current == Step.FORGOT
                    ? View.GONE : View.VISIBLE);
            password.setHint(ImitoLanguage.text(activity,
                    current == Step.RESET ? "New password" : "Password"));
            code.setVisibility(current == Step.VERIFY || current == Step.RESET
                    ? View.VISIBLE : View.GONE);
            create.setVisibility(current == Step.SIGN_IN ? View.VISIBLE : View.GONE);
            forgot.setVisibility(current == Step.SIGN_IN ? View.VISIBLE : View.GONE);
            haveCode.setVisibility(current == Step.SIGN_IN ? View.VISIBLE : View.GONE);
            resend.setVisibility(current == Step.VERIFY ? View.VISIBLE : View.GONE);
            back.setVisibility(current == Step.SIGN_IN ? View.GONE : View.VISIBLE);
            Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (action != null) action.setText(ImitoLanguage.text(activity,
                    current == Step.SIGN_IN ? "Sign in"
                            : current == Step.REGISTER ? "Create account"
                            : current == Step.VERIFY ? "Verify"
                            : current == Step.FORGOT ? "Send code" : "Set password"));
        };
        // Indexed by Step ordinal, with one entry per Step value. Each entry sets the step and its
        // instruction text, then lays the form out again.
        Runnable[] move = new Runnable[5];
        for (Step target : Step.values()) {
            move[target.ordinal()] = () -> {
                step[0] = target;
                message.setText(ImitoLanguage.text(activity,
                        target == Step.SIGN_IN ? "Sign in with your Game account."
                                : target == Step.REGISTER ? "Choose the e-mail and password of your new account."
                                : target == Step.VERIFY ? "Enter the code we sent to your e-mail."
                                : target == Step.FORGOT ? "Enter your e-mail to receive a reset code."
                                : "Enter the code from the e-mail and your new password."));
                layout[0].run();
            };
        }
        create.setOnClickListener(v -> move[Step.REGISTER.ordinal()].run());
        forgot.setOnClickListener(v -> move[Step.FORGOT.ordinal()].run());
        haveCode.setOnClickListener(v -> move[Step.VERIFY.ordinal()].run());
        back.setOnClickListener(v -> move[Step.SIGN_IN.ordinal()].run());

        // Entering SIGN_IN here sets the first message and the button label at a point where the
        // positive button exists.
        dialog.setOnShowListener(shown -> {
            move[Step.SIGN_IN.ordinal()].run();
            Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replaced after show, because builder buttons always dismiss; the dialog stays open
            // until a request succeeds.
            action.setOnClickListener(v -> {
                // The fields are read on the UI thread at click time. The request lambdas capture
                // these values, so typing during a request does not change it.
                String address = email.getText().toString();
                // A fresh copy is made for each click, because run wipes this array once its
                // request finishes.
                char[] secret = characters(password.getText());
                String typedCode = code.getText().toString();
                WrathRTAuthClient client = new WrathRTAuthClient();
                WrathRTCredentialVault vault = new WrathRTCredentialVault(activity);
                Step current = step[0];
                Request request;
                // run moves to next when it is set. Otherwise it dismisses the dialog and runs
                // done, if done is not null.
                Step next = null;
                Runnable done = null;
                switch (current) {
                    case SIGN_IN:
                        request = () -> {
                            // The session is closed after preparePlay. The vault is written only
                            // after login and preparePlay both succeed. The vault gets the trimmed
                            // address; the client gets it as typed.
                            try (WrathRTAuthClient.Session session = client.login(address, secret)) {
                                client.preparePlay(session, gameRoot);
                            }
                            vault.save(address.trim(), secret);
                        };
                        done = signedIn;
                        break;
                    case REGISTER:
                        request = () -> client.register(address, secret);
                        next = Step.VERIFY;
                        break;
                    case VERIFY:
                        request = () -> {
                            client.verify(address, typedCode);
                            // The password typed at sign-up is remembered once the address is
                            // verified; without it, the user signs in next.
                            if (secret.length > 0) vault.save(address.trim(), secret);
                        };
                        // Decided here on the UI thread, from the array's length before run wipes
                        // it. Fields are never cleared, so after REGISTER moves to VERIFY the
                        // hidden password is still filled, and verifying ends with retry. An empty
                        // password field leads back to sign-in.
                        if (secret.length > 0) done = retry;
                        else next = Step.SIGN_IN;
                        break;
                    case FORGOT:
                        request = () -> client.forgot(address);
                        next = Step.RESET;
                        break;
                    // This branch is the RESET step.
                    default:
                        request = () -> {
                            client.reset(address, typedCode, secret);
                            vault.save(address.trim(), secret);
                        };
                        done = retry;
                        break;
                }
                // next becomes the move runnable for that step, or null when the request should
                // close the dialog instead.
                run(activity, executor, dialog, message, request, secret,
                        next == null ? null : move[next.ordinal()], done);
            });
            // Resend passes an empty array because it sends no password. Its message update goes
            // in the next slot, so on success the dialog stays open on the same step.
            resend.setOnClickListener(v -> {
                String address = email.getText().toString();
                run(activity, executor, dialog, message,
                        () -> new WrathRTAuthClient().resend(address), new char[0],
                        () -> message.setText(ImitoLanguage.text(activity,
                                "A new code was sent to your e-mail.")), null);
            });
        });
        // Showing the dialog fires the show listener, which wires the action and resend buttons.
        dialog.show();
    }

    /**
     * Runs the request on the executor with the action button disabled. On success the dialog
     * either moves to the next step or closes and runs done; on failure the message shows why.
     */
    private static void run(Activity activity, Executor executor, AlertDialog dialog,
                            TextView message, Request request, char[] secret, Runnable next,
                            Runnable done) {
        // The button stays disabled until the result is posted back, so the action button cannot
        // start a second request while one is running.
        Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        action.setEnabled(false);
        message.setText(ImitoLanguage.text(activity, "Connecting..."));
        try {
            executor.execute(() -> {
                String failure = null;
                try {
                    request.run();
                } catch (WrathRTAuthClient.AuthException error) {
                    failure = error.getMessage();
                } catch (WrathRTCredentialVault.VaultException error) {
                    failure = error.getMessage();
                } catch (java.io.IOException | RuntimeException error) {
                    failure = "Unable to connect to the account service. Please try again.";
                } finally {
                    // The finally block wipes the array on success and on failure alike. It is the
                    // same array the request lambda captured.
                    Arrays.fill(secret, '\0');
                }
                // An effectively final copy, so the UI-thread lambda can read it.
                String result = failure;
                activity.runOnUiThread(() -> {
                    // If the activity closed in the meantime, no view is touched.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    action.setEnabled(true);
                    if (result != null) {
                        message.setText(ImitoLanguage.text(activity, result));
                    } else if (next != null) {
                        next.run();
                    } else {
                        dialog.dismiss();
                        if (done != null) done.run();
                    }
                });
            });
        } catch (RejectedExecutionException closed) {
            // When the executor refuses the task, the password is still wiped and the button
            // becomes usable again.
            Arrays.fill(secret, '\0');
            action.setEnabled(true);
        }
    }

    private static EditText field(AlertDialog.Builder builder, LinearLayout form, String hint,
                                  int type) {
        EditText field = new EditText(builder.getContext());
        // Single line, so Enter does not add line breaks to an e-mail, password or code.
        field.setSingleLine(true);
        field.setInputType(type);
        field.setHint(ImitoLanguage.text(builder.getContext(), hint));
        form.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private static Button link(AlertDialog.Builder builder, LinearLayout links, String text) {
        // A borderless button style, so these read as links under the fields rather than as dialog
        // buttons.
        Button link = new Button(builder.getContext(), null, android.R.attr.borderlessButtonStyle);
        link.setAllCaps(false);
        link.setTextColor(0xffebd39d);
        ImitoLanguage.set(link, text);
        links.addView(link);
        return link;
    }

    /**
     * Copies the field's characters without making a String of the password.
     */
    private static char[] characters(Editable text) {
        // An empty field gives a zero-length array, which the VERIFY step treats as no password.
        char[] value = new char[text.length()];
        text.getChars(0, value.length, value, 0);
        return value;
    }
}
