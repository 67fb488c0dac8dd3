/*
 * Runs a three-step auth flow from one step value: AUTH handles login or registration, RECOVER
 * checks an e-mail code, and RESET sets a new password with the token that check returns. Form
 * fields live in saveable state shared by all steps, and switchTo is the one place that moves
 * between steps while wiping passwords, codes and errors. Local checks (e-mail pattern, password
 * length and match) run before any UserViewModel call, and the view model's flags, messages and
 * callbacks drive the rest. Once the view model reports a user and a token, the screen calls
 * onBack, but only after any register gift notice has been dismissed.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.network.EmailCodeScene
import com.bellerio.test.viewmodel.UserViewModel

private val EMAIL_PATTERN = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")
private const val MIN_PASSWORD_LENGTH = 6

/**
 * 登录 / 注册，以及找回密码的两步（验证邮箱、重设密码）。
 * 登录或注册成功后返回；注册带赠礼时先弹出赠礼提示。
 */
@Composable
fun LoginRegisterScreen(viewModel: UserViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Step and fields use rememberSaveable, so the flow survives rotation, while localError below
    // uses plain remember and is reset then.
    var step by rememberSaveable { mutableStateOf(AuthStep.AUTH) }
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var emailCode by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var foundUsername by rememberSaveable { mutableStateOf("") }
    var resetToken by rememberSaveable { mutableStateOf("") }
    // Checks made here before any request; the view model's own messages show below them.
    var localError by remember { mutableStateOf<String?>(null) }

    // Resolved here because stringResource is composable and cannot be called inside the click
    // handlers below.
    val tooShort = stringResource(R.string.password_too_short)
    val mismatch = stringResource(R.string.password_mismatch)
    val invalidEmail = stringResource(R.string.email_invalid_hint)

    // Username and email are kept, so moving between login, register and recovery needs no
    // retyping, while passwords, the code, the sent flag and every error are reset.
    fun switchTo(newStep: AuthStep, register: Boolean = false) {
        step = newStep
        isRegister = register
        password = ""
        confirmPassword = ""
        emailCode = ""
        codeSent = false
        localError = null
        viewModel.clearError()
        viewModel.clearCodeMessage()
        viewModel.clearRecoverError()
    }

    // Length is checked first: "12345" reports too short even when both fields match, while
    // "123456" against "123457" reports a mismatch.
    fun passwordsError(): String? = when {
        password.length < MIN_PASSWORD_LENGTH -> tooShort
        password != confirmPassword -> mismatch
        else -> null
    }

    // The trimmed e-mail must match the pattern, and a valid one clears any earlier local error
    // before the code for the given scene is requested.
    fun sendCode(scene: String) {
        if (!EMAIL_PATTERN.matches(email.trim())) {
            localError = invalidEmail
        } else {
            localError = null
            // codeSent can only go from false to true, so a failed resend after one success still
            // leaves the button labelled as resend.
            viewModel.sendEmailCode(email, scene) { codeSent = codeSent || it }
        }
    }

    // A signed-in user leaves this screen, after the register gift notice if there is one.
    val signedIn = viewModel.currentUser != null && !viewModel.authToken.isNullOrBlank()
    // Keyed on both values, so it runs again when the notice goes away; a signed-in user with a
    // pending notice stays here until the dialog button clears it.
    LaunchedEffect(signedIn, viewModel.registerGiftNotice) {
        if (signedIn && viewModel.registerGiftNotice == null) onBack()
    }
    // onDismissRequest does nothing, so outside taps and back presses leave the dialog open, and
    // only the confirm button clears the notice.
    viewModel.registerGiftNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.register_success_title)) },
            text = { Text(notice) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearRegisterGiftNotice() }) { Text(stringResource(R.string.got_it)) }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // From RECOVER or RESET the arrow goes back to AUTH through switchTo, and it leaves the
        // screen only from AUTH.
        IconButton(onClick = { if (step == AuthStep.AUTH) onBack() else switchTo(AuthStep.AUTH) }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }

        when (step) {
            AuthStep.AUTH -> {
                Title(stringResource(if (isRegister) R.string.register_welcome else R.string.login_welcome))
                Field(username, { username = it }, stringResource(R.string.username_label))
                if (isRegister) {
                    Field(email, { email = it }, stringResource(R.string.email_label), KeyboardType.Email)
                    // Registration asks for its code with the REGISTER scene, while the recovery
                    // step uses RECOVER.
                    CodeRow(
                        code = emailCode,
                        onCode = { emailCode = it },
                        sent = codeSent,
                        sending = viewModel.isSendingCode,
                        onSend = { sendCode(EmailCodeScene.REGISTER) }
                    )
                }
                Field(password, { password = it }, stringResource(R.string.password_label), KeyboardType.Password)
                if (isRegister) {
                    Field(confirmPassword, { confirmPassword = it }, stringResource(R.string.confirm_password_label), KeyboardType.Password)
                }
                // Shown in this order: the local validation error, the code-send message, then the
                // view model's login or register error.
                Messages(localError, viewModel.codeMessage, viewModel.codeMessageIsError, viewModel.errorMessage)
                Button(
                    onClick = {
                        localError = null
                        if (isRegister) {
                            // The e-mail format is checked before the passwords, so at most one
                            // local error shows, and register is called only when all local checks
                            // pass.
                            localError = when {
                                !EMAIL_PATTERN.matches(email.trim()) -> invalidEmail
                                else -> passwordsError()
                            }
                            if (localError == null) viewModel.register(username, email, password, emailCode)
                        } else {
                            // Login runs no local checks, because the enabled rule already
                            // requires a non-blank username and a non-empty password.
                            viewModel.login(username, password)
                        }
                    },
                    enabled = !viewModel.isLoading && username.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (viewModel.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(if (isRegister) R.string.register else R.string.login))
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Switching mode goes through switchTo, so passwords and the code typed for
                    // one mode do not carry over to the other.
                    TextButton(onClick = { switchTo(AuthStep.AUTH, register = !isRegister) }) {
                        Text(stringResource(if (isRegister) R.string.have_account else R.string.no_account))
                    }
                    // Password recovery is offered only in login mode.
                    if (!isRegister) {
                        TextButton(onClick = { switchTo(AuthStep.RECOVER) }) { Text(stringResource(R.string.forgot_password)) }
                    }
                }
            }

            AuthStep.RECOVER -> {
                Title(stringResource(R.string.recover_title))
                Text(stringResource(R.string.recover_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Field(email, { email = it }, stringResource(R.string.email_label), KeyboardType.Email)
                CodeRow(
                    code = emailCode,
                    onCode = { emailCode = it },
                    sent = codeSent,
                    sending = viewModel.isSendingCode,
                    onSend = { sendCode(EmailCodeScene.RECOVER) }
                )
                Messages(localError, viewModel.codeMessage, viewModel.codeMessageIsError, viewModel.recoverError)
                // On a successful check the callback stores the found username and reset token and
                // sets step directly, without switchTo, so email and the other fields stay for the
                // reset step.
                Button(
                    onClick = {
                        viewModel.verifyRecoverCode(email, emailCode) { name, token ->
                            foundUsername = name
                            resetToken = token
                            step = AuthStep.RESET
                        }
                    },
                    enabled = !viewModel.isRecovering && email.isNotBlank() && emailCode.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.verify_and_recover)) }
                TextButton(onClick = { switchTo(AuthStep.AUTH) }) { Text(stringResource(R.string.back_to_login)) }
            }

            AuthStep.RESET -> {
                Title(stringResource(R.string.account_found_format, foundUsername))
                Text(stringResource(R.string.reset_password_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Field(password, { password = it }, stringResource(R.string.new_password_label), KeyboardType.Password)
                Field(confirmPassword, { confirmPassword = it }, stringResource(R.string.confirm_password_label), KeyboardType.Password)
                // No code message is passed, because the reset step sends no code.
                Messages(localError, null, false, viewModel.resetError)
                Button(
                    onClick = {
                        localError = passwordsError()
                        if (localError == null) {
                            // The reset sends the e-mail from the recovery step together with the
                            // token that step returned.
                            viewModel.resetPassword(email, resetToken, password) {
                                Toast.makeText(context, R.string.reset_success_toast, Toast.LENGTH_SHORT).show()
                                // The recovered username is filled in so the user can log in
                                // straight away; switchTo then clears both password fields and
                                // returns in login mode.
                                username = foundUsername
                                switchTo(AuthStep.AUTH)
                            }
                        }
                    },
                    enabled = !viewModel.isResetting,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.confirm_reset)) }
                TextButton(onClick = { switchTo(AuthStep.AUTH) }) { Text(stringResource(R.string.back_to_login)) }
            }
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}

/** The e-mail code field and its send button (the button reads "resend" once a code went out). */
@Composable
private fun CodeRow(code: String, onCode: (String) -> Unit, sent: Boolean, sending: Boolean, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = code,
            onValueChange = onCode,
            label = { Text(stringResource(R.string.email_code_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        // Disabled only while a send is running; sent changes just the label.
        OutlinedButton(onClick = onSend, enabled = !sending) {
            Text(stringResource(if (sent) R.string.resend_email_code else R.string.send_email_code))
        }
    }
}

@Composable
private fun Messages(localError: String?, codeMessage: String?, codeIsError: Boolean, error: String?) {
    localError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    codeMessage?.let {
        Text(it, color = if (codeIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = 13.sp)
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}
