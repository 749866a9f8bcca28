/*
 * Shows the onboarding layout, whose button starts an anonymous Firebase sign-in. Only when that
 * task succeeds does it start the tracking list and finish, so Back does not return to onboarding.
 * A failed task leaves the screen as it is, and the button can be pressed again.
 */
package com.belrenor.fluctuate;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/** Shown while nobody is signed in: signing in goes on to the list. */
public class OnboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);
        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth.getInstance().signInAnonymously()
                        .addOnCompleteListener(OnboardActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    startActivity(new Intent(OnboardActivity.this, TrackingActivity.class));
                                    finish();
                                }
                            }
                        });
            }
        });
    }
}
