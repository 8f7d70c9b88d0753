/*
 * Runs a one-screen toy piano. On creation it picks 8, 12 or 15 keys from the screen size class,
 * loads the image assets with their header stripped and scales them, and stacks a background view
 * of jumping characters above a PianoView. It then adds either the layout shown when a separate
 * package passes a resource check, or a layout with an ad banner. PianoView calls back through
 * play(i), which throws key i's character upward so that BgView's redraw loop lets it fall back.
 * Four toggle buttons drive two MediaPlayers: stop, next song, next drum loop or drum version, and
 * the stored vibration setting; the song and drum handlers share songIndex, drumIndex, isSong,
 * isDrum and timer.
 */
package com.jallania.mybabyxmaspiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.localytics.android.LocalyticsSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MybabypianoActivity extends Activity implements ICharactersAnimation, AdListener  {
	private static final String tag = "MybabypianoActivity";


	private RelativeLayout layoutRoot;
	private AdRequest request;

	private BgView bgView;
	private PianoView pianoView;
	
	private Bitmap bgBitmap;
	private Bitmap keybg;
	/**
	 * Left edge of each key column, shared with PianoView and also used to place each character
	 * above its key.
	 */
	private int[] keyXs;
	private Bitmap[] keys;
	private int keysTotal;
	private String keyName;
	
	private boolean isPro;
	/**
	 * Resting top of every character; charSy is the higher top a character jumps to when its key
	 * is pressed.
	 */
	private int charY;
	private int charSy;
	private Bitmap[] characters;
	/**
	 * Current top and downward speed for each key's character, advanced by BgView.onDraw until the
	 * character is back at charY.
	 */
	private int[] charYs;
	private int[] charSpeed;

	private Vibrator vibe;

	private SharedPreferences preferences;
	private boolean isVibe;

	private ToggleButton toggle1;
	private ToggleButton toggle2;
	private ToggleButton toggle3;
	private ToggleButton toggle4;
	
	private boolean isDrum;
	private boolean isSong;
	/**
	 * The plain and drum-version arrays are parallel: playNextDrum swaps songs[i] for dsongs[i] at
	 * the same playback position, so both need the same length and order.
	 */
	private int[] songs = new int[]{R.raw.jinglebells, R.raw.ruldolph, R.raw.santa, R.raw.lock};
	private int[] dsongs = new int[]{R.raw.djinglebells, R.raw.druldolph, R.raw.dsanta, R.raw.dlock};
	private int[] drums = new int[]{R.raw.drum1, R.raw.drum2, R.raw.drum3, R.raw.drum4};
	/**
	 * playNextSong increments before loading, so the first song played is songs[1], and index 0
	 * comes after the last song.
	 */
	private int songIndex = 0;
	private int drumIndex = 0;
	private MediaPlayer player;
	private MediaPlayer subPlayer;
	/**
	 * Opened for each load and closed once the player has prepared from it.
	 */
	private AssetFileDescriptor afd;
	private AssetManager assetManager;

	private Toast toast;
	private long lastBackPressTime = 0;
	
	private AdView adView = null; 
	private long resumeTime;
	
	private LocalyticsSession localyticsSession;
	private static final String ADID = "YOUR_AD_UNIT_ID";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetManager = getAssets();
        // Volume keys adjust the music stream, which both MediaPlayers and the keyboard's
        // SoundPool use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        localyticsSession = new LocalyticsSession(this.getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY");  // Context used to access device resources
        localyticsSession.open();  // open the session
	    localyticsSession.upload(); // upload any data

	    // size normal
        keys = new Bitmap[8];
	    // Defaults for small and normal screens: 8 keys with images prefixed "k". The switch below
	    // widens the keyboard on large and extra-large screens.
	    keysTotal = 8;
        keyName = "k";
        
	    int w = this.getWindowManager().getDefaultDisplay().getWidth();
        int h = this.getWindowManager().getDefaultDisplay().getHeight();
        
	    Configuration configuration = this.getResources().getConfiguration();
	    
	    switch(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
	    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
                keys = new Bitmap[12];
        	    keysTotal = 12;
                keyName = "t";
            	break;
    	    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                keys = new Bitmap[15];
        	    keysTotal = 15;
                keyName = "t";
            	break;
            default:
                break;
	    }
        
        // Each key and character is d pixels wide. For example, w=800 with 8 keys gives d=100 and
        // charH=144.
        float d = (float)w/keysTotal;
        int charH = (int)((d/100.0)*144.0);  // 100:144

        // The keyboard takes half the height plus 2%: h=480 gives lh=240+(int)4.8=244.
        int lh = h/2;
        lh+=(int)(lh*0.02);

        // With the numbers above, charY=(int)(244-144+7.2)=107 and charSy=(int)(244-216)=28, so a
        // jump lifts a character 79 pixels.
        charY = (int)(lh - charH+(charH*0.05));
        characters = new Bitmap[keysTotal];
        charYs = new int[keysTotal];
        keyXs = new int[keysTotal];
        charSpeed = new int[keysTotal];
        
        charSy = (int)(lh-(charH*1.5f));
        
        
        // Any missing asset stops setup. The dialog's OK exits the process, and onCreate returns
        // before any view or player exists, which onPause, onResume and onDestroy check for.
        try {
            Bitmap tmpBitmap;
            
            InputStream is = assetManager.open("bg");
	        // Every image goes through decode first. The background is stretched to the full width
	        // and 51% of the height, the same size BgView is given below.
	        tmpBitmap = BitmapFactory.decodeStream(decode(is));
	        bgBitmap = Bitmap.createScaledBitmap(tmpBitmap, w, (int)(h*0.51), true);
            
            is = assetManager.open("keys"+String.valueOf(keysTotal));
	        // The keyboard image is chosen by key count (keys8, keys12 or keys15) and scaled to w
	        // by lh.
	        tmpBitmap = BitmapFactory.decodeStream(decode(is));
	        keybg = Bitmap.createScaledBitmap(tmpBitmap, w, lh, true);
        
            for(int i=0;i<keysTotal;i++) {
                // Key i starts at (int)(i*d): 0, 100, 200 and so on for d=100. Each character
                // starts at rest and is scaled to one key width by charH; each pressed-key image
                // is one key wide and lh tall.
                keyXs[i] = (int)(i*d);
                charYs[i] = charY;
        
            	is = assetManager.open("char"+String.valueOf(i));
    	        tmpBitmap = BitmapFactory.decodeStream(decode(is));
        		characters[i] = Bitmap.createScaledBitmap(tmpBitmap, (int)d, charH, true);
	        
                is = assetManager.open(keyName+String.valueOf(i));
    	        tmpBitmap = BitmapFactory.decodeStream(decode(is));
        		keys[i] = Bitmap.createScaledBitmap(tmpBitmap, (int)d, lh, true);
            }
        } catch (IOException e) {
        	new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle("ERROR!")
            .setMessage("Asset error.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		System.exit(1);
        		}})
        	.show();
        	return;
        }
		
		// BgView becomes the content at 51% height. layoutRoot is then laid over the whole window,
		// so the piano and buttons sit on top of it.
		bgView = new BgView(this);
		setContentView(bgView,new ViewGroup.LayoutParams(w, (int)(h*0.51)));
		bgView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
		
		layoutRoot = new RelativeLayout(this);
    	addContentView(layoutRoot, new ViewGroup.LayoutParams(w, h));
		
		pianoView = new PianoView(this, keybg, keys, keyXs, this);
    	layoutRoot.addView(pianoView, new ViewGroup.LayoutParams(w, lh));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pianoView.getLayoutParams();
		// Pins the keyboard to the bottom, so it fills the last lh pixels of the window.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

 		// setSystemUiVisibility exists from API 11, so older devices skip dimming the system bar.
 		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
 			pianoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	        
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		ViewGroup viewGroup = null;
		
 		try {
 			
 			// Throws if the package is absent. A missing resource, a non-matching string or any
 			// other exception here also lands in the catch, which builds the ad layout.
 			getPackageManager().getPackageInfo("com.jallania.mybabypianopro", 0);
 	        Context context = createPackageContext("com.jallania.mybabypianopro", 0);
 	        Resources res = context.getResources();
 	        int rid = res.getIdentifier("pro", "string",  "com.jallania.mybabypianopro");
 	        if(!res.getString(rid).equals("dokdo")){
 	        	throw new Exception();
 	        }
 	        
 	        Log.d(tag,"is pro");
 	        
 			// Both layouts inflate into layoutRoot and must contain toggleButton1 to
 			// toggleButton4, which are looked up below.
 			viewGroup = (ViewGroup)inflater.inflate(R.layout.pro, layoutRoot); // with pro
 			isPro = true;
 			
 			localyticsSession.tagEvent("pro");
 			
 		} catch(Exception e) {
 			e.printStackTrace();
 			
 			viewGroup = (ViewGroup)inflater.inflate(R.layout.main, layoutRoot); // without pro 
 					
 			// The ad size follows the keyboard: a medium rectangle with 15 keys, a wider banner
 			// with 12 keys at medium density or above, and a standard banner otherwise.
 			if(keysTotal==15) {
				adView = new AdView(this, AdSize.IAB_MRECT, ADID);
 			} else if(keysTotal==12&&(this.getResources().getDisplayMetrics().densityDpi>=DisplayMetrics.DENSITY_MEDIUM)) {
				adView = new AdView(this, AdSize.IAB_BANNER, ADID);
 			} else {
				adView = new AdView(this, AdSize.BANNER, ADID);
 			}
 			
	    	layoutRoot.addView(adView);

	 		RelativeLayout.LayoutParams paramsad = (RelativeLayout.LayoutParams)adView.getLayoutParams();
			// Aligns the ad to the right edge; with no vertical rule it sits at the top.
			paramsad.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	 		request = new AdRequest();
			// Requests from the emulator and the listed device are sent as test requests.
			request.addTestDevice(AdRequest.TEST_EMULATOR);
			request.addTestDevice("9C3C55DA79DAE09C8A6A9D305D4DBACB");
			Set<String> keywords = new HashSet<String>();
			keywords.add("babe");
			keywords.add("baby");
			keywords.add("toy");
			request.setKeywords(keywords);
			
			// The listener callbacks at the end of this class show or hide the ad and log the
			// outcome.
			adView.setAdListener(this);
			adView.loadAd(request);
 		}
 		
		toggle1 = (ToggleButton)viewGroup.findViewById(R.id.toggleButton1);
		toggle2 = (ToggleButton)viewGroup.findViewById(R.id.toggleButton2);
		toggle3 = (ToggleButton)viewGroup.findViewById(R.id.toggleButton3);
		toggle4 = (ToggleButton)viewGroup.findViewById(R.id.toggleButton4);
		
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		preferences = getSharedPreferences(getPackageName(),MODE_PRIVATE);
		// Vibration defaults to on. toggle4 shows the stored value, commits each change at once,
		// and vibrates for 100 ms when turned on.
		isVibe = preferences.getBoolean("vibe", true);
		toggle4.setChecked(isVibe);
		toggle4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("vibe", isChecked);
				editor.commit();
				isVibe = isChecked;
				if(isVibe) {
					vibe.vibrate(100);
				}
			}
		});
		
		// audio player
		player = new MediaPlayer();
		// player carries songs and drum loops; subPlayer only holds a second copy of the current
		// drum loop, so the two can alternate.
		subPlayer = new MediaPlayer();
		subPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				// Rewinds so the drum timer's next start plays the loop from the beginning.
				subPlayer.seekTo(0);
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				player.start();
			}
		});
		
		player.setOnCompletionListener(new OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				// In song mode a finished track moves to the next one. Otherwise the drum loop is
				// only rewound, and the drum timer starts it again.
				if(isSong) {
					playNextSong();
				} else {
					player.seekTo(0);
				}
			}
		});
		
		toggle1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Stop button: silences both players and unchecks the song and drum buttons.
				stopSound();
				startVibe(50);
			}
		});

		toggle2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Forcing toggle2 on keeps it checked when pressed again; a repeated press moves
				// to the next song instead.
				playNextSong();
				toggle1.setChecked(false);
				toggle2.setChecked(true);
				startVibe(50);
			}
		});

		toggle3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// toggle3's checked state comes from isDrum inside playNextDrum, so it is not set
				// here.
				playNextDrum();
				toggle1.setChecked(false);
				startVibe(50);
			}
		});
    }
    
    public void startVibe(int n) {
    	// Honors the toggle4 setting; n is the vibration length in milliseconds.
    	if(isVibe) {
    		vibe.vibrate(n);
    	}
    }
    
    /**
     * Cancels the drum timer, resets both players to idle and leaves song and drum mode. The next
     * song or drum press must load a new data source.
     */
    private void stopSound() {
    	toggle2.setChecked(false);
    	toggle3.setChecked(false);
    	if(timer!=null) {
    		timer.cancel();
    		timer = null;
    	}
    	subPlayer.reset();
		player.reset();
		isDrum = false;
		isSong = false;
	}
    
    private Timer timer = null;
    private boolean isSubDrum;
    /**
     * Outside song mode, loads drum loop drumIndex into both players and schedules a timer that
     * alternates them once per loop length. In song mode, flips isDrum and reloads the current
     * song as its drum or plain version. drumIndex advances in both cases and wraps after the last
     * loop.
     */
    private void playNextDrum() {
    	if(timer!=null) {
    		timer.cancel();
    		timer = null;
    	}
    	subPlayer.reset();
    	int currentPosition=0;
    	if(isSong) {
    		isDrum = !isDrum;
    		// The position is read before the reset below, so the other version resumes where this
    		// one stopped.
    		currentPosition = player.getCurrentPosition();
        	if(isDrum) {
        		afd = getResources().openRawResourceFd(dsongs[songIndex]);
        	} else {
        		afd = getResources().openRawResourceFd(songs[songIndex]);
        	}
    	} else {
    		afd = getResources().openRawResourceFd(drums[drumIndex]);
    		isDrum = true;
    	}
		toggle3.setChecked(isDrum);
    	
		try {
			if(!isSong) {
				// The descriptor is closed and reopened after this, so player reads a fresh
				// descriptor for the same loop.
				subPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				subPlayer.prepare();
				subPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				timer = new Timer();
				// The first run comes one loop length after scheduling, then once per loop,
				// alternating subPlayer and player. A 2000 ms loop starts subPlayer at 2 s, player
				// at 4 s and subPlayer at 6 s. The runs happen on the Timer's own thread.
				timer.scheduleAtFixedRate(new TimerTask() {
					
					public void run() {
	    				isSubDrum = !isSubDrum;
	    				if(isSubDrum) {
	    					Log.d(tag,"sub");
	    					subPlayer.start();
	    				} else {
	    					Log.d(tag,"main");
	    					player.start();
	    				}
					}
				}, subPlayer.getDuration(), subPlayer.getDuration());
				
				isSubDrum = false;
				
				afd.close();
				afd = getResources().openRawResourceFd(drums[drumIndex]);
			}
			
			player.reset();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			player.prepare();
			// currentPosition is 0 for a plain drum loop, or the saved position when a song
			// switches version.
			player.seekTo(currentPosition);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			afd.close();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		drumIndex++;
    	if(drumIndex==drums.length)
    		drumIndex = 0;
    }
    
    /**
     * Enters song mode, stops the drum timer and the second player, then loads the next song, in
     * its drum version while isDrum is set.
     */
    private void playNextSong() {
    	isSong = true;
    	if(timer!=null) {
    		timer.cancel();
    		timer = null;
    	}
    	subPlayer.reset();
    	player.reset();
    	
		songIndex++;
    	if(songIndex==songs.length)
    		songIndex = 0;
    	
    	if(isDrum) {
    		afd = getResources().openRawResourceFd(dsongs[songIndex]);
    	} else {
    		afd = getResources().openRawResourceFd(songs[songIndex]);
    	}

		try {
			player.reset();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			player.prepare();
			
			afd.close();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		// Closes and uploads the analytics session on every pause; onResume reopens it.
		localyticsSession.close();
		localyticsSession.upload(); // upload any data

		// After an asset error onCreate built no views; only its dialog shows.
		if(pianoView == null) {
			return;
		}
		pianoView.onPause();

		// The keyboard's sound pool is released first, then the music stops and the buttons are
		// unchecked.
		stopSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		localyticsSession.open();
		
		if(pianoView == null) {
			return;
		}
		pianoView.onResume();
		
		// Each resume hides the ad and posts a task to show it 1000 ms later. The task skips
		// showing if a newer resume reset resumeTime less than 800 ms before it runs, since that
		// resume posted its own task.
		resumeTime = System.currentTimeMillis();
		
		// False while adView is null, which holds after the package check passed.
		if(adView instanceof AdView) {
			adView.setVisibility(View.GONE);
			adView.postDelayed(new Runnable() {
				
				public void run() {
					// wait a moment
					if(resumeTime+800<System.currentTimeMillis()) {
						adView.setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// player is null only after an asset error; both players are created together, so one
		// check covers both.
		if(player != null) {
			player.release();
			subPlayer.release();
		}
	}

	// skips the 12-byte header of an asset and returns the rest
	public InputStream decode(InputStream is) {
		InputStream inputStream = null;
		try {
			// The buffer is sized from available() before any read. The first 12 bytes go into ke
			// and are discarded, and any exception is logged and yields null.
			byte[] se = new byte[is.available()];
			byte[] ke = new byte[12];
			is.read(ke);
			is.read(se);

			inputStream = new ByteArrayInputStream(se);
			is.close();
		} catch (Exception e) {
			Log.d(tag, "decode error");
			return null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}

		return inputStream;
	}
	
	/**
	 * Called by PianoView for each newly pressed key. The character jumps to charSy with speed 1,
	 * and BgView's draw loop brings it down: with charSy=28 and charY=107 its tops are 29, 32, 37,
	 * 44, 53, 64, 77, 92 and 109 on successive frames, then it clamps to 107.
	 */
	public void play(int i) {
		charYs[i] = charSy;
		charSpeed[i] = 1;
		bgView.invalidate();
		
		if(isVibe)
			vibe.vibrate(50);
	}
	
	private class BgView extends View {
		public BgView(Context context) {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			boolean isUpdate = false;
			for (int i = 0; i < keysTotal; i++) {
				// Each frame moves a raised character down by its speed and adds 2 to the speed.
				// Once it reaches charY it is clamped there, and invalidation stops when no
				// character moved.
				if (charYs[i] < charY) {
					charYs[i] += charSpeed[i];
					charSpeed[i] += 2;
					isUpdate = true;
				} else {
					charYs[i] = charY;
				}
				canvas.drawBitmap(characters[i], keyXs[i], charYs[i], null);
			}

			super.onDraw(canvas);
		  
			if(isUpdate)
				bgView.invalidate()	;
		}
	}
	
	@Override
	public void onBackPressed() { // touch back btn twice or quit	
		// A press more than 1500 ms after the last recorded one only shows the hint and records
		// the time. A second press within 1500 ms cancels the hint and lets the activity close.
		if(lastBackPressTime<System.currentTimeMillis()-1500) {
			toast = Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			if(toast!=null)
				toast.cancel();
			super.onBackPressed(); // quit
		}
	}

	
	public void onDismissScreen(Ad ad) {
	}

	
	public void onFailedToReceiveAd(Ad ad, ErrorCode error) {
		// Invisible rather than gone, so the ad keeps its space in the layout.
		localyticsSession.tagEvent("Failed admob");
		adView.setVisibility(View.INVISIBLE);
	}

	
	public void onLeaveApplication(Ad ad) {
	}

	
	public void onPresentScreen(Ad ad) {
		
	}

	
	public void onReceiveAd(Ad ad) {
		localyticsSession.tagEvent("Receive admob");
		adView.setVisibility(View.VISIBLE);
	}
}
