// Replaces the chat library's conversation page: an AppCompat activity.
package com.cyberlink.you.activity;

import android.support.v7.app.AppCompatActivity;

public class ChatDialogActivity extends AppCompatActivity {
}
