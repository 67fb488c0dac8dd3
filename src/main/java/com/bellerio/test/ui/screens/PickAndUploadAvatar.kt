package com.bellerio.test.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.bellerio.test.R
import com.bellerio.test.viewmodel.UserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickAndUploadAvatar(
    context: Context,
    viewModel: UserViewModel,
    uri: Uri
) {
    // Compression runs on the IO dispatcher so image decoding stays off the calling thread.
    val avatarBytes = withContext(Dispatchers.IO) {
        context.compressAvatarImage(uri)
    }
    if (avatarBytes != null) {
        // A failed upload shows no toast here; only success is reported.
        viewModel.uploadAvatar(avatarBytes) { success ->
            if (success) {
                Toast.makeText(context, R.string.profile_avatar_uploaded, Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        Toast.makeText(context, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show()
    }
}
