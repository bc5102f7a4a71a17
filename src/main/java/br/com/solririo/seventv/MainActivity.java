/*
 * Plays a live HLS stream in a VideoView below a toolbar and navigation drawer, and hides the
 * system bars and action bar in landscape. One Handler and three Runnables switch the bars.
 * hideSystemUi hides the action bar and posts the immersive switch, while showSystemUi clears the
 * flags and posts the action-bar show. Each cancels the other's pending work, so the later call
 * wins. Drawer items log an analytics event and open external pages or apps, with a dialog
 * fallback for the messaging item. Playback starts once the stream is prepared and follows
 * onResume and onPause, and a menu item and an overlay toggle the music stream mute.
 */
package br.com.solririo.seventv;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{

    private CoordinatorLayout coordinatorLayout;
    VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * Shared by all delayed UI work. It is created during activity construction on the main
	 * thread, so posted Runnables run on the UI thread.
	 */
	Handler handler = new Handler();
	ActionBar actionBar;
    private AudioManager audioManager;
    private View muteOverlay;
    /**
     * Local copy of the mute state. It starts false and flips on each toggle without reading the
     * stream's actual state.
     */
    private boolean muted = false;
    private FirebaseAnalytics analytics;

    /**
     * In landscape a touch shows the bars and posts a hide 3500 ms later. Each touch replaces the
     * pending hide. Returning false leaves the touch unconsumed, so the VideoView still handles
     * it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showSystemUi();
                handler.postDelayed(hideBarsRunnable, 3500);
            }
            return false;
        }
    };

    /**
     * Posted 500 ms after hideSystemUi. Dropping fitsSystemWindows lets content draw under the
     * bars, and the sticky immersive flags keep the bars hidden apart from a brief reveal on
     * swipe.
     */
    private Runnable immersiveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            coordinatorLayout.setFitsSystemWindows(false);
            coordinatorLayout.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    };

    /**
     * Posted 300 ms after showSystemUi; hideSystemUi removes it, so a late show cannot undo a
     * quick hide.
     */
    private Runnable showActionBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.show();
            }
        }
    };


    /**
     * Posted by the touch listener to hide the bars again after a landscape touch.
     */
    private Runnable hideBarsRunnable = new Runnable()
    {
        @Override public void run()
        {
            hideSystemUi();
        }
    };



    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

        // The toggle is registered as the drawer listener so the toolbar icon follows the drawer;
        // syncState makes the icon match the drawer's current state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // Overlay shown while muted. Tapping it calls toggleMute, which unmutes and hides it
        // again.
        muteOverlay = findViewById(R.id.content_mudo);
        muteOverlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { toggleMute(); }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The preference defaults to true, so the alert appears on every launch until the user
        // picks the negative button, which stores false under the same file and key.
        SharedPreferences preferences = getSharedPreferences("ALERTA_DADOS", Context.MODE_PRIVATE);
        boolean showAlerta = preferences.getBoolean("ALERTA_DADOS", true);
        if (showAlerta)
        {
            showDataAlert();
        }

	    setupVideo();



    }

	private void setupVideo()
	{
		videoView = findViewById(R.id.video);
		progressBar = findViewById(R.id.progressBar);

		// The controller is anchored to the video so its playback bar lays out over it.
		MediaController mediaController = new MediaController(MainActivity.this);
		mediaController.setAnchorView(videoView);

		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse("http://stream.example:8080/hls/channel.m3u8"));
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Reveals the video, hides the progress bar and starts playback once the stream is
				// ready; if the stream becomes ready in landscape, the bars are hidden at once.
				videoView.setAlpha(1f);
				progressBar.setVisibility(View.INVISIBLE);
				videoView.start();

				int orientation = getResources().getConfiguration().orientation;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					hideSystemUi();
				}
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning false leaves the error to VideoView's default handling after it is
				// logged.
				Log.d("MainActivity", "onError: ");
				FirebaseCrash.log("Erro ao reproduzir video");
				return false;
			}
		});
		videoView.setOnTouchListener(touchListener);

		// Kept transparent, with the progress bar showing, until onPrepared sets alpha to 1.
		videoView.setAlpha(0);
	}

	private void showDataAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titulo_alerta_dados);
        builder.setMessage(R.string.mensagem_alerta_dados);
        // The negative button stores false so onCreate skips the alert on later launches; the
        // positive button only dismisses.
        builder.setNegativeButton(R.string.nao_mostrar_alerta_dados, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                  SharedPreferences.Editor editor = getSharedPreferences("ALERTA_DADOS", Context.MODE_PRIVATE).edit();
                  editor.putBoolean("ALERTA_DADOS", false);
                  editor.apply();
                  dialog.dismiss();
            }
	        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
	            dialog.dismiss();
            }
            });

        builder.show();
    }

    /**
     * ADJUST_SAME leaves the level unchanged and FLAG_SHOW_UI shows the system volume panel, where
     * the user can change the level.
     */
    private void adjustVolume()
    { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI); }

    /**
     * Cancels any pending immersive switch or touch hide so an earlier hide cannot hide the bars
     * again, then shows the action bar after 300 ms.
     */
    private void showSystemUi()
    {
        // Sets layout flags without the hide or fullscreen flags, so the bars reappear, and
        // fitsSystemWindows pads content below them again.
        coordinatorLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        coordinatorLayout.setFitsSystemWindows(true);
        handler.removeCallbacks(immersiveRunnable);
        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(showActionBarRunnable, 300);
    }

    /**
     * Mutes or unmutes the music stream to match the flipped flag and shows the overlay only while
     * muted.
     */
    private void toggleMute()
    {
        muted = !muted;
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);

        muteOverlay.setVisibility(
                muted
                ? View.VISIBLE
                : View.GONE
        );
    }




    /**
     * The action bar hides at once, while the system bars follow 500 ms later through
     * immersiveRunnable. Any pending action-bar show is cancelled first.
     */
    void hideSystemUi()
    {
        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(immersiveRunnable, 500);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.facebook)
        {
            // Each drawer branch logs a USER_ACTION event with one branch-specific parameter
            // before launching its intent.
            Bundle params = new Bundle();
            params.putString("facebook_click", "FACEBOOK_CLICK");
            analytics.logEvent("USER_ACTION", params);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplechannel"));
            startActivity(intent);
        }
        else if (id == R.id.email)
        {
            Bundle params = new Bundle();
            params.putString("email_click", "EMAIL_CLICK");
            analytics.logEvent("USER_ACTION", params);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:contato@mail.example"));
            // Without a mail app nothing opens.
            try
            { startActivity(intent); }
            catch(ActivityNotFoundException e)
            { }
        }

        else if (id == R.id.instagram)
        {
            Bundle params = new Bundle();
            params.putString("instagram_click", "INTAGRAM_CLICK");
            analytics.logEvent("USER_ACTION", params);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplechannel/"));
            startActivity(intent);
        }
        else if (id == R.id.whats)
        {
            Bundle params = new Bundle();
            params.putString("whats_app", "WHATS_CLICK");
            analytics.logEvent("USER_ACTION", params);
            // Targets one conversation component of the messaging app and passes the number,
            // separators stripped, as a jid extra. If the launch throws, for example when that app
            // is absent, a dialog offers to call or save the contact instead.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            final String phone = "5500000000000";
            intent.putExtra("jid", PhoneNumberUtils.stripSeparators(phone) + "@s.whatsapp.net");
            try
            { startActivity(intent); }
            catch(Exception e)
            { showWhatsAppDialog(phone); }
        }
        else if (id == R.id.privacy)
        {
            Bundle params = new Bundle();
            params.putString("privacy_click", "PRIVACY_CLICK");
            analytics.logEvent("USER_ACTION", params);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/docs%2Fprivacy-policy.pdf?alt=media&token=YOUR_TOKEN"));
            startActivity(intent);
        }







        // The drawer closes after any item, including unmatched ids, and returning true marks the
        // item as handled.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; the default back behavior runs only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
	    else
	    { super.onBackPressed(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the bars; any other orientation shows them.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            hideSystemUi();
        }
        else
        {
            showSystemUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.mudo)
        { toggleMute(); }
        else if (id == R.id.volume)
        { adjustVolume(); }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onResume()
	{
		super.onResume();
		// On the first resume this runs before the stream is prepared; onPrepared starts playback
		// once the stream is ready.
		if(! videoView.isPlaying()) {
			videoView.start();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Playback pauses whenever the activity leaves the foreground and is started again in
		// onResume.
		if(videoView.isPlaying())
		{
			videoView.pause();
		}
	}

    private void showWhatsAppDialog(final String phone)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.alert_sem_whatsapp);
        // Item 0 is preselected, but the listener runs only on a tap, which dismisses the dialog
        // and launches the matching intent.
        builder.setSingleChoiceItems(new CharSequence[]{
                "Fazer uma ligação.",
                "Salvar nos contatos"
        }, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent;
                switch (which)
                {
                    case 0:
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                        break;
                    case 1:
                        // Opens the contact insert screen prefilled with a name, the phone number
                        // and an email.
                        intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, "Canal Exemplo");
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, "contato@mail.example");
                        break;
                    default:
                        // Any other index starts nothing.
                        return;
                }
                MainActivity.this.startActivity(intent);
            }
        });
        builder.show();
    }



}
