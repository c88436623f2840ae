/*
 * Runs a long-lived service that draws floating overlay controls through WindowManager and turns
 * touches on them into stream volume changes. The overlays are volume buttons, a side bar, a
 * slider bubble and a drag menu. Button and side bar touches, local broadcast commands, seek bar
 * moves and call state changes all lead to applyVolume, which clamps to the music volume limit,
 * sets the AudioManager stream and calls updateVolumeUi to redraw the side bar, notification and
 * widgets. Settings live in the shared VolumePreferences instance, and reloadSettings rereads them
 * and rebuilds the overlays. One main-thread Handler times long presses, double taps, limiter
 * rechecks and auto-hide, while an optional thread polls the top task so overlays can hide per
 * app.
 */
package it.claudio.chimera.volume;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.List;

import it.claudio.chimera.volume.ResourceIds.ColorResources;
import it.claudio.chimera.volume.ResourceIds.DrawableResources;
import it.claudio.chimera.volume.ResourceIds.IdResources;
import it.claudio.chimera.volume.ResourceIds.IntegerResources;
import it.claudio.chimera.volume.ResourceIds.LayoutResources;
import it.claudio.chimera.volume.ResourceIds.StringResources;

/**
 * The service itself is the touch listener for all three floating buttons, the change listener for
 * the bubble's seek bar and a shared preference listener, so those callbacks all share the fields
 * below.
 */
@SuppressWarnings("deprecation")
public class VolumeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Values of the CMD extra matched in handleCommand. buildNotification also uses the N-prefixed
	 * ones as Intent actions for its notification button PendingIntents, and CMD_BUTTON_MENU_OLD
	 * is accepted alongside CMD_BUTTON_MENU.
	 */
	final static String CMD_VOLUME_UP = "u";
	final static String CMD_VOLUME_DOWN = "d";
	final static String CMD_BUTTON_MUTE = "NM";
	final static String CMD_BUTTON_VOLUME_UP = "NU";
	final static String CMD_BUTTON_VOLUME_DOWN = "ND";
	final static String CMD_BUTTON_MENU = "NV";
	final static String CMD_BUTTON_MENU_OLD = "p";

	/**
	 * Local broadcast actions and extras. initialize registers a receiver for ACTION_COMMAND,
	 * ACTION_ACTIVITY and ACTION_VOLUME_CHANGE, while ACTION_VOLUME_GUI is only sent, from
	 * updateVolumeUi, with EXTRA_VOLUME and EXTRA_MAX_VOLUME attached.
	 */
	public static final String ACTION_COMMAND = "command";
	public static final String CMD = "cmd";
	public static final String EXTRA_VOLUME = "v";
	public static final String EXTRA_MAX_VOLUME = "m";
	public static final String ACTION_VOLUME_GUI = "volume_gui";

	public static final String ACTION_VOLUME_CHANGE = "volume_change";

	/**
	 * Extras of ACTION_ACTIVITY: monitorForegroundApp puts the top activity's class under CC and
	 * its package under CP, and handleActivityChange reads them back.
	 */
	public static final String CC = "cc";
	public static final String CP = "cp";

	public static final String ACTION_ACTIVITY = "activity";
	/**
	 * One id for notify, startForeground and cancel, so all three address the same notification.
	 */
	final static int NOTIFICATION_ID = 1;
	protected static final String TAG = "FVBS";
	/**
	 * volumePercent is the last side bar level as 0 to 100, written by updateSideBarImage and
	 * reused by placeSideBar; tapCount counts releases for double-click mute; lastVolume is the
	 * level toggleMute restores after muting.
	 */
	private int volumePercent, tapCount, lastVolume;
	/**
	 * Gesture state for the floating buttons, set on ACTION_DOWN and read through MOVE and UP in
	 * onTouch. guiScheduled stops scheduleRefresh from queuing limitRunnable again until
	 * refreshStream clears it, and pendingDrag marks that the next bubble MOVE only records the
	 * drag origin.
	 */
	private boolean upPressed, bubbleCentered, firstTouch, dragEnabled, longPressPending, longPressFired, menuHighlighted, guiScheduled = false, dragged, pendingDrag;
	Thread monitorThread;
	/**
	 * Stream captured at ACTION_DOWN on the buttons or side bar and used for the rest of that
	 * gesture, and by showBubble, so one gesture keeps acting on one stream.
	 */
	protected int streamType;
	/**
	 * Singleton shared with the rest of the app. Its fields are read directly, and this class also
	 * writes some back, such as display size, side bar position and volumeLimiter.
	 */
	protected final VolumePreferences settings = VolumePreferences.getInstance();
	

	protected AudioManager audioManager;
	

	/**
	 * Each view is non-null only while attached to windowManager; every remove method detaches it
	 * and nulls the field, and later calls check for null.
	 */
	private View bubbleView, buttonsView, sideBarView;
	private LinearLayout menuLayout;
	private ImageView volumeButton, downButton, muteButton, sideBarImage;
	private WindowManager windowManager;

	/**
	 * Last component announced by handleActivityChange. They start as empty strings so the first
	 * change always differs.
	 */
	private String lastPackage, lastClass;

	private int notificationIcon;

	private VolumeApplication app;

	private final IBinder binder = new VolumeBinder();

	/**
	 * touchDownX/Y is the gesture origin for button drags; dragStartX/Y is the origin for bubble
	 * drags.
	 */
	private float touchDownX, touchDownY, dragStartX, dragStartY;
	/**
	 * buttonsBaseX/Y is where updateButtons last placed the buttons; drags are offsets from this
	 * base, so moveButtons(0, 0, ...) returns to it. The menu and button rectangles feed
	 * isTouchingMenu and getMenuIndex.
	 */
	private int buttonsX, buttonsY, buttonsWidth, buttonsHeight, buttonsBaseX, buttonsBaseY, menuX, menuY, menuWidth, menuHeight;
	/**
	 * The bubble's committed position. MOVE events show intermediate positions without storing
	 * them, and only ACTION_UP writes back here.
	 */
	private int bubbleX, bubbleY;
	private long touchDownTime, bubbleTouchTime;

	/**
	 * Delegates bubble touches to onBubbleTouch and always reports the event as not consumed.
	 */
	private final View.OnTouchListener bubbleTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			onBubbleTouch(v, event);
			return false;
		}
	};

	/**
	 * Returned from onBind so clients in the same process can call the public methods of this
	 * instance directly.
	 */
	public class VolumeBinder extends Binder {
		VolumeService getService() {
			return VolumeService.this;
		}
	}

	private final View.OnTouchListener sideBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			return onSideBarTouch(v, event);
		}
	};

	/**
	 * Clears the touch listener before dropping the image reference, then removes the window view;
	 * both steps are skipped when already gone, so repeated calls are harmless.
	 */
	private void removeSideBar() {
		if (sideBarImage != null) {
			sideBarImage.setOnTouchListener(null);
			sideBarImage = null;
		}
		if (sideBarView != null) {
			this.windowManager.removeView(sideBarView);
			sideBarView = null;
		}
	}

	/**
	 * Removes the bubble window and clears the seek bar listener that showBubble set on it.
	 */
	private void removeBubble() {
		if (bubbleView != null) {
			windowManager.removeView(bubbleView);
			SeekBar seekbar = (SeekBar) bubbleView.findViewById(IdResources.seekbar);
			seekbar.setOnSeekBarChangeListener(null);
			bubbleView = null;
		}
	}

	/**
	 * Shows the drag menu only when licensing and the floating menu preference allow it.
	 * removeMenu runs first so repeated ACTION_DOWN events never stack two menus. The measured
	 * size centres it horizontally and puts it two menu heights above the bottom, for example
	 * screen 1080x1920 and menu 300x120 give x 390 and y 1680.
	 */
	private void showMenu() {
		if (settings.licensed && settings.floatingMenu && LicenseChecker.isLicensed(app)) {
			removeMenu();
			WindowManager.LayoutParams params = createLayoutParams();
			final LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuLayout = (LinearLayout) inflater.inflate(LayoutResources.float_menu, null);
			menuLayout.measure(-2, -2);
			menuWidth = menuLayout.getMeasuredWidth();
			menuHeight = menuLayout.getMeasuredHeight();
			menuX = settings.displayWidthPx / 2 - menuWidth / 2;
			menuY = settings.displayHeightPx - menuHeight - menuHeight;
			params.x = menuX;
			params.y = menuY;
			windowManager.addView(menuLayout, params);
		}
	}

	private void removeMenu() {
		if (menuLayout != null) {
			windowManager.removeView(menuLayout);
			menuLayout = null;
		}
	}

	/**
	 * Acts only while a pause from the menu is pending, and cancels restoreRunnable so a manual
	 * refresh and the timer do not both restore the controls.
	 */
	private void unhideControls() {
		if (settings.reloadPending) {
			handler.removeCallbacks(restoreRunnable);
			settings.reloadPending = false;
			setControlsVisible(true);
		}
	}

	@SuppressLint("RtlHardcoded") 
	private static WindowManager.LayoutParams createLayoutParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return params;
	}

	/**
	 * Preferences load first because every following step reads settings; overlays are created or
	 * removed, then resized and placed, then widgets and the notification are redrawn.
	 */
	private void reloadSettings() {
		
		settings.loadPreferences();
		showButtons();
		showSideBar();
		startMonitor();
		updateButtons(false);
		placeSideBar(false);
		updateWidgets();
		getNotification();
	}

	/**
	 * Keeps a button x inside the screen. With clamp it snaps to the nearer side: width 1080 and
	 * button width 120 give maxX 960, so x 400 becomes 0 and x 700 becomes 960. Without clamp only
	 * values past 960 are cut.
	 */
	private int clampHorizontal(int x, boolean clamp) {
		if (x < 0) {
			x = 0;
		} else {
			int maxX = settings.displayWidthPx - settings.sizePixelsWidth;
			if (clamp) {
				if (x < settings.displayWidthPx / 2) {
					x = 0;
				} else {
					x = maxX;
				}
			} else if (x > maxX) {
				x = maxX;
			}
		}
		return x;
	}

	/**
	 * FLAG_UPDATE_CURRENT lets a rebuilt notification reuse an existing PendingIntent; each
	 * notification button passes its own request code and command as the action.
	 */
	public static PendingIntent createServicePendingIntent(final Context context, final int requestCode, final String command, final Class<?> serviceClass) {
		return PendingIntent.getService(context, requestCode, new Intent(context, serviceClass).setAction(command), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns null on any failure, including an unknown component; handleActivityChange treats
	 * null as not a real activity.
	 */
	private ActivityInfo getActivityInfo(final String packageName, final String className) {
		ActivityInfo info = null;
		try {
			ComponentName cn = new ComponentName(packageName, className);
			info = getPackageManager().getActivityInfo(cn, 0);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Passes the stream as the type argument, so updateVolumeUi skips its ACTION_VOLUME_GUI
	 * broadcast when the stream is music.
	 */
	private void refreshVolume(final int streamType) {
		updateVolumeUi(audioManager.getStreamVolume(streamType), audioManager.getStreamMaxVolume(streamType), streamType);
	}

	/**
	 * Positions the buttons at the base plus the drag offset, clamped but not snapped during a
	 * drag, and records the result in buttonsX/Y for the menu hit test.
	 */
	private void moveButtons(int deltaX, int deltaY, final boolean snap, final boolean snapVertical) {
		WindowManager.LayoutParams params = createLayoutParams();
		buttonsX = clampHorizontal(buttonsBaseX + deltaX, snap);
		buttonsY = clampVertical(buttonsBaseY + deltaY, snapVertical);
		params.x = buttonsX;
		params.y = buttonsY;
		windowManager.updateViewLayout(buttonsView, params);
	}

	/**
	 * Routes the CMD extra of a command broadcast. The N-prefixed button commands pass type 5 and
	 * the plain ones type 6, which decides which vibration preference applyVolume checks. Commands
	 * act on the stream current at arrival.
	 */
	private void handleCommand(final Context context, final Intent intent) {
		int currentStream = AppUtils.getAudioStreamType(audioManager);

		String command = intent.getStringExtra(CMD);
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(context, "FVBS onReceiveCommandIntent " + command);
		}
		if (CMD_BUTTON_MUTE.equals(command)) {
			toggleMute(5);
		} else if ("m".equals(command)) {
			toggleMute(6);
		} else if ("v".equals(command)) {
			applyVolume(currentStream, audioManager.getStreamVolume(currentStream), 0, false, false, 0);
		} else if ("w".equals(command)) {
			if (settings.eWear) {
				onVolumeChanged(currentStream, audioManager.getStreamVolume(currentStream), audioManager.getStreamMaxVolume(currentStream));
			}
		} else if ("t".equals(command)) {
			refreshStream();
		} else if ("l".equals(command)) {
			// Both extras default to -1. The level is applied only if the sender's max matches the
			// current stream's max, so a level on another scale is dropped, and setNow forces the
			// set even when the level already matches.
			int volume = intent.getIntExtra(EXTRA_VOLUME, -1);
			int max = intent.getIntExtra(EXTRA_MAX_VOLUME, -1);
			int cmax = audioManager.getStreamMaxVolume(currentStream);
			if (max == cmax) {
				applyVolume(currentStream, volume, 0, false, true, 0);
			}
		} else if ("a".equals(command)) {
			settings.loadWhitelist();
		} else if (CMD_BUTTON_VOLUME_UP.equals(command) || CMD_BUTTON_VOLUME_DOWN.equals(command)) {
			adjustVolume(CMD_BUTTON_VOLUME_UP.equals(command) ? 1 : -1, false, 5);
		} else if (CMD_VOLUME_DOWN.equals(command) || CMD_VOLUME_UP.equals(command)) {
			adjustVolume(CMD_VOLUME_UP.equals(command) ? 1 : -1, false, 6);
		} else if (CMD_BUTTON_MENU.equals(command) || CMD_BUTTON_MENU_OLD.equals(command)) {
			showVolumeGui();
		} else if (intent.hasExtra(EXTRA_VOLUME)) {
			showVolumeGui();
		}
	}

	/**
	 * Pulls STREAM_MUSIC back to volumeLimit when it is above it; for example limit 8 and volume
	 * 12 sets 8. The UI is redrawn only when music is the current stream, and updateRunnable is
	 * re-queued after limiterRateMs so the check repeats while the volume keeps exceeding the
	 * limit.
	 */
	private void enforceVolumeLimit(boolean showGUI, final boolean vibrate) {
		if (settings.volumeLimiter) {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (settings.volumeLimit > 0 && volume > settings.volumeLimit) {
				if (settings.eventsLogbook) {
					AppUtils.logFormatted(app, "VL2", settings.volumeLimit, volume, volumeMax);
				}
				volume = settings.volumeLimit;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				if (vibrate) {
					if (settings.volumeLimiterVibrate) {
						vibrate();
					}
					if (settings.volumeLimiterMessage) {
						Toast.makeText(this, StringResources.volume_limited, Toast.LENGTH_SHORT).show();
					}
				}
				if (showGUI && AppUtils.getAudioStreamType(audioManager) == AudioManager.STREAM_MUSIC) {
					updateVolumeUi(volume, volumeMax, 0);
				}
				handler.removeCallbacks(updateRunnable);
				handler.postDelayed(updateRunnable, settings.limiterRateMs);
			}
		}
	}

	/**
	 * Edges count as overlapping because of the <= tests: right1 100 and left2 100 still return
	 * true.
	 */
	public static boolean rectsOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
		return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
	}

	/**
	 * Starts the service once setup is complete; otherwise it stops it only when asked. Both use
	 * the class from getServiceClass, so a package-specific subclass is the one started or
	 * stopped.
	 */
	public static boolean updateServiceState(final Context context, final boolean stopIfDisabled) {
		boolean enabled = VolumePreferences.isSetupComplete(context);
		if (enabled) {
			startVolumeService(context.getApplicationContext());
		} else if (stopIfDisabled) {
			context.stopService(new Intent(context.getApplicationContext(), getServiceClass(context)));
		}
		return enabled;
	}

	/**
	 * Same as clampHorizontal for y, but maxY also reserves 25 dp and, with two buttons, half a
	 * button: height 1920, button height 120 and density 3 give 1920 - 120 - 75 - 60 = 1665.
	 */
	private int clampVertical(int y, final boolean clamp) {
		if (y < 0) {
			y = 0;
		} else {
			int maxY = (int) (settings.displayHeightPx - settings.sizePixelsHeight - 25 * settings.density - (settings.twoButtons ? settings.sizePixelsHeight / 2 : 0));
			if (clamp) {
				if (y < settings.displayHeightPx / 2) {
					y = 0;
				} else {
					y = maxY;
				}
			} else if (y > maxY) {
				y = maxY;
			}
		}
		return y;
	}

	private boolean onSideBarTouch(final View v, final MotionEvent event) {
		// MOVE falls through to UP with touchSideBar false, so during a slide the volume changes
		// only when sbAlwaysChange is set; otherwise only the drawn level follows the finger until
		// release.
		boolean touchSideBar = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			touchSideBar = false;
		case MotionEvent.ACTION_UP:
			int max = 100;
			float touchY = event.getRawY();
			int top = settings.sbPositionOffsetPx;
			int bottom = settings.sbPositionOffsetPx + settings.sbHeightPx;

			// Maps the raw touch to 0 to 100 with the top as full: top 300 and height 600 put
			// touch 450 at 100 - 150 * 100 / 600 = 75. Above the bar is 100 and below is 0.
			int y = 0;
			if (touchY < top) {
				y = max;
			} else if (touchY > bottom) {
				y = 0;
			} else {
				y = max - (int) ((touchY - top) * max / settings.sbHeightPx);
			}
			if (settings.sbAlwaysChange || touchSideBar) {
				int streamMax = audioManager.getStreamMaxVolume(streamType);
				// Scales the percent to the stream: 75 on a 15-step stream gives 11.
				y = y * streamMax / max;
				Log.e(VolumeService.TAG, "onTouchFloatSideBar " + y + " " + streamMax);
				// The music limit is applied before applyVolume, and the vibration and toast only
				// on release, so a slide past the limit does not buzz on every move.
				if (streamType == AudioManager.STREAM_MUSIC && settings.volumeLimiter && settings.volumeLimit > 0 && y > settings.volumeLimit) {
					if (settings.eventsLogbook) {
						AppUtils.logFormatted(app, "VL3", settings.volumeLimit, y, streamMax);
					}
					y = settings.volumeLimit;
					if (touchSideBar) {
						if (settings.volumeLimiterVibrate) {
							vibrate();
						}
						if (settings.volumeLimiterMessage) {
							Toast.makeText(this, StringResources.volume_limited, Toast.LENGTH_SHORT).show();
						}
					}
				}
				applyVolume(streamType, y, streamMax, settings.showGuiOnVolumeChange, false, 0);
			} else {
				updateSideBarImage(y, max);
			}
			break;
		// A cancelled touch either resets the volume to the current level or redraws the bar from
		// it, undoing any preview drawn during the slide.
		case MotionEvent.ACTION_CANCEL:
			int volume = audioManager.getStreamVolume(streamType);
			if (settings.sbAlwaysChange) {
				applyVolume(streamType, volume, 0, settings.showGuiOnVolumeChange, false, 0);
			} else {
				updateSideBarImage(volume * 100 / audioManager.getStreamMaxVolume(streamType), 100);
			}
			break;
		// Returning true only on DOWN claims the gesture so the later MOVE and UP events reach
		// this listener.
		case MotionEvent.ACTION_DOWN:
			streamType = AppUtils.getAudioStreamType(audioManager);
			enforceVolumeLimit(true, true);
			return true;
		}
		return false;
	}

	private void onBubbleTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		// A cancel or a touch outside the bubble window closes the bubble.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			removeBubble();
			break;
		case MotionEvent.ACTION_DOWN:
			bubbleTouchTime = System.currentTimeMillis();
			pendingDrag = true;
			break;
		case MotionEvent.ACTION_UP:
			// delayStartingMovementMs is the hold time. A quick touch on the bubble, or one without a
			// move, never moves it.
			if (!pendingDrag && System.currentTimeMillis() - bubbleTouchTime > settings.delayStartingMovementMs) {
				// Commits the final position; moveBubbleTo returns null when the bubble is gone,
				// leaving the stored position unchanged.
				WindowManager.LayoutParams params = moveBubbleTo(bubbleX + (int) (event.getRawX() - dragStartX), bubbleY + (int) (event.getRawY() - dragStartY));
				if (params != null) {
					bubbleX = params.x;
					bubbleY = params.y;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The first MOVE only records the drag origin, and later moves shift the bubble once
			// the hold time has passed.
			if (pendingDrag) {
				dragStartX = event.getRawX();
				dragStartY = event.getRawY();
				pendingDrag = false;
			} else {
				if (System.currentTimeMillis() - bubbleTouchTime > settings.delayStartingMovementMs) {
					moveBubbleTo(bubbleX + (int) (event.getRawX() - dragStartX), bubbleY + (int) (event.getRawY() - dragStartY));
				}
			}
			break;
		}
	}

	private void updateButtons(boolean needAdd) {
		// Side anchoring applies only when no drag is in progress, so a dragged button follows the
		// finger and snaps when updateButtons next runs.
		boolean clamp = !dragEnabled && settings.anchorSideX;
		boolean clampVertical = !dragEnabled && settings.anchorSideY;

		if (settings.showButtons) {
			if (settings.licensed && buttonsView != null && LicenseChecker.isLicensed(app)) {
				ViewGroup.LayoutParams params = volumeButton.getLayoutParams();
				params.width = settings.sizePixelsWidth;
				params.height = settings.sizePixelsHeight;
				volumeButton.setLayoutParams(params);
				params = downButton.getLayoutParams();
				params.width = settings.sizePixelsWidth;
				params.height = settings.sizePixelsHeight;
				downButton.setLayoutParams(params);
				params = muteButton.getLayoutParams();
				params.width = settings.sizePixelsWidth;
				params.height = settings.sizePixelsHeight;
				muteButton.setLayoutParams(params);

				// The saved icon position becomes both the current and the base position, so later
				// drags start from it.
				int buttonsStartX = settings.getIconX();
				int buttonsStartY = settings.getIconY();

				WindowManager.LayoutParams layoutParams = createLayoutParams();
				buttonsX = buttonsBaseX = clampHorizontal(buttonsStartX, clamp);
				buttonsY = buttonsBaseY = clampVertical(buttonsStartY, clampVertical);
				layoutParams.x = buttonsX;
				layoutParams.y = buttonsY;
				int color = settings.color;
				int transparency = settings.transparency;
				// With a background colour set to show alone, the icon alpha drops to 0 and only
				// the background drawable remains visible.
				if (settings.bgColorEnabled && settings.bgOnly) {
					transparency = 0;
				}
				// Rebuilding the colour from its red, green and blue parts drops its alpha, so
				// transparency comes only from setAlpha.
				int c = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));

				volumeButton.setColorFilter(c);
				volumeButton.setAlpha(transparency);
				if (settings.bgColorEnabled) {
					volumeButton.setBackgroundDrawable(settings.iconDrawable);
				} else {
					volumeButton.setBackgroundColor(0);
				}

				downButton.setVisibility(settings.twoButtons ? View.VISIBLE : View.GONE);
				downButton.setColorFilter(c);
				downButton.setAlpha(transparency);

				if (settings.bgColorEnabled) {
					downButton.setBackgroundDrawable(settings.iconDrawable);
				} else {
					downButton.setBackgroundColor(0);
				}
				muteButton.setVisibility(settings.muteButton ? View.VISIBLE : View.GONE);
				muteButton.setColorFilter(c);
				muteButton.setAlpha(transparency);
				if (settings.bgColorEnabled) {
					muteButton.setBackgroundDrawable(settings.iconDrawable);
				} else {
					muteButton.setBackgroundColor(0);
				}
				// Slim mode uses stretched full-size images, and the up button shows the mute
				// image when it is the only button; otherwise centred icons are used.
				if (settings.slimButtons) {
					volumeButton.setImageResource(settings.twoButtons ? DrawableResources.btn_plus_full1 : DrawableResources.ic_volume_mute_white);
					volumeButton.setScaleType(ImageView.ScaleType.FIT_XY);
					downButton.setImageResource(DrawableResources.btn_minus_full1);
					downButton.setScaleType(ImageView.ScaleType.FIT_XY);
					muteButton.setImageResource(DrawableResources.btn_off_full1);
					muteButton.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					volumeButton.setImageResource(DrawableResources.ic_volume_up_white);
					volumeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					downButton.setImageResource(DrawableResources.ic_volume_down_white);
					downButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					muteButton.setImageResource(DrawableResources.ic_volume_off_white);
					muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				// needAdd is true only from showButtons after a fresh inflate; every other caller
				// moves a view that is already attached.
				if (needAdd) {
					windowManager.addView(buttonsView, layoutParams);
				} else {
					windowManager.updateViewLayout(buttonsView, layoutParams);
				}
			}
		} else {
			// Turning buttons off removes the window view here, while the button references stay
			// set until removeButtons runs.
			if (buttonsView != null) {
				windowManager.removeView(buttonsView);
				buttonsView = null;
			}
		}
	}

	/**
	 * Returns true also when no side bar exists, so placeSideBar touches sideBarImage only when
	 * the view is attached and the license check passes.
	 */
	private boolean hideSideBarIfNeeded() {
		boolean hide = false;
		if (!settings.showSidebar || sideBarView == null) {
			hide = true;
		} else if (!settings.refreshLicense()) {
			hide = true;
		}
		if (hide && sideBarView != null) {
			windowManager.removeView(sideBarView);
			sideBarView = null;
			sideBarImage = null;
		}
		return hide;
	}

	/**
	 * Uses the bubble's laid-out width, which is 0 before its first layout, so the clamp is then
	 * against the whole screen width.
	 */
	private int clampBubbleX(int x) {
		int bubbleWidth = bubbleView != null ? bubbleView.getWidth() : 0;
		int maxX = settings.displayWidthPx - bubbleWidth;
		if (x > maxX) {
			x = maxX;
		} else if (x < 0) {
			x = 0;
		}
		return x;
	}

	private int clampBubbleY(int y) {
		int bubbleHeight = bubbleView != null ? bubbleView.getHeight() : 0;
		int maxY = settings.displayHeightPx - bubbleHeight;
		if (y > maxY) {
			y = maxY;
		} else if (y < 0) {
			y = 0;
		}
		return y;
	}

	/**
	 * Stores the level as a percent for placeSideBar, for example 7 of 15 gives 46. Without its
	 * own colours and with buttons shown, the bar reuses the button colour, transparency and
	 * background.
	 */
	private void updateSideBarImage(int volume, int streamMax) {
		volumePercent = volume * 100 / streamMax;
		if (sideBarView != null) {
			int sbAlpha = !settings.sbColorEnabled && settings.showButtons ? settings.transparency : settings.sbTransparency;
			int sbColor = !settings.sbColorEnabled && settings.showButtons ? settings.color : settings.sbColor;
			int sbBgColor = !settings.sbColorEnabled && settings.showButtons ? settings.bgColor : settings.sbBgColor;
			sideBarImage.setImageBitmap(AppUtils.createVolumeBitmap(volume, streamMax, sbAlpha, sbColor, sbBgColor));
		}
	}

	/**
	 * Fans one volume value out to the side bar, notification, widgets, the eWear hook and the
	 * ACTION_VOLUME_GUI broadcast. Any error is logged and reported rather than thrown, so a
	 * failed redraw never undoes a volume change.
	 */
	private void updateVolumeUi(final int volume, final int max, final int type) {
		try {
			updateSideBarImage(volume, max);
			buildNotification(volume, max);
			updateWidgets();
			if (settings.eWear && 1 != type) {
				onVolumeChanged(streamType, volume, max);
			}
			if (AudioManager.STREAM_MUSIC != type) {
				LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(VolumeService.ACTION_VOLUME_GUI).putExtra(EXTRA_VOLUME, volume).putExtra(EXTRA_MAX_VOLUME, max));
			}
		} catch (Throwable e) {
			String msg = "updateAllVolumeExceptMobile v " + volume + "/" + max + " s " + type + " error";
			Log.d(TAG, msg, e);
			app.reportError(msg, e);
			if (settings.eventsLogbook) {
				AppUtils.logError(app, msg, e);
			}
		}
	}

	/**
	 * Always uses the application context, so the started service does not hold the caller's
	 * context.
	 */
	public static void startVolumeService(final Context context) {
		context.startService(new Intent(context.getApplicationContext(), getServiceClass(context)));
	}

	/**
	 * Sizes the bar, redraws it from the stored percent and places it at the saved position; add
	 * is true only right after showSideBar inflates it.
	 */
	private void placeSideBar(boolean add) {
		if (!hideSideBarIfNeeded()) {
			ViewGroup.LayoutParams params = sideBarImage.getLayoutParams();
			params.width = settings.sbWidthPx;
			params.height = settings.sbHeightPx;
			sideBarImage.setLayoutParams(params);
			updateSideBarImage(volumePercent, 100);

			WindowManager.LayoutParams sideBarParams = createLayoutParams();
			sideBarParams.x = settings.sbPositionPx;
			sideBarParams.y = settings.sbPositionOffsetPx;
			if (add) {
				windowManager.addView(sideBarView, sideBarParams);
			} else {
				windowManager.updateViewLayout(sideBarView, sideBarParams);
			}
		}
	}

	/**
	 * Uses the same width formula as showBubble so a move does not resize the bubble.
	 */
	private WindowManager.LayoutParams moveBubbleTo(final int x, final int y) {
		WindowManager.LayoutParams params = null;
		if (bubbleView != null) {
			params = createLayoutParams();
			params.width = Math.min(settings.displayWidthPx * 5 / 6, (int) (350f * settings.density));
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.x = clampBubbleX(x);
			params.y = clampBubbleY(y);
			windowManager.updateViewLayout(bubbleView, params);
		}
		return params;
	}

	/**
	 * Runs while the press is held: it disables dragging, steps the volume once and re-posts
	 * itself. buttonsRepeatRate 80 repeats every 1 + 20 * 10 = 201 ms. The repeat stops when
	 * ACTION_UP clears longPressPending and removes the callback.
	 */
	private void onLongPress() {
		if (longPressPending) {
			longPressFired = true;
			if (dragEnabled) {
				dragEnabled = false;
				updateButtons(false);
			}
			adjustVolume(upPressed ? 1 : -1, false, 6);
			handler.postDelayed(longPressRunnable, 1 + (100 - settings.buttonsRepeatRate) * 10);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Drives the floating buttons. DOWN arms the long press, the menu and the gesture state;
		// MOVE drags or highlights menu items; UP either finishes a long press, picks a menu item,
		// saves a dragged position or counts as a tap.
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onTouch " + event.getAction());
		}
		boolean pass = true;
		switch (event.getAction()) {

		// Drops any queued single tap and long-press repeat so neither fires after the system
		// takes the touch away.
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(singleTapRunnable);
			handler.removeCallbacks(longPressRunnable);
			if (dragEnabled) {
				// restore the buttons to where the drag started
				moveButtons(0, 0, false, false);
			}
			removeMenu();
			break;

		case MotionEvent.ACTION_DOWN:
			// The stream is read once here and reused by the long-press and release handling.
			streamType = AppUtils.getAudioStreamType(audioManager);
			if (settings.eventsLogbook) {
				AppUtils.appendLogbook(app, "FVBS onTouch " + event.getAction());
			}

			firstTouch = true;
			longPressFired = false;
			dragged = false;
			// These are view-local coordinates; the first MOVE, or UP if no move came, replaces
			// them with raw screen coordinates.
			touchDownX = event.getX();
			touchDownY = event.getY();
			dragEnabled = !settings.lockPosition;
			touchDownTime = System.currentTimeMillis();
			upPressed = view == volumeButton;
			mutePressed = view == muteButton;
			// A long press is only armed with two buttons and never on mute. It fires after
			// delayStartingMovementMs.
			longPressPending = settings.twoButtons && !mutePressed;
			// The buttons' size is recorded for isTouchingMenu.
			if (buttonsView != null) {
				buttonsWidth = buttonsView.getMeasuredWidth();
				buttonsHeight = buttonsView.getMeasuredHeight();
			}
			if (longPressPending) {
				handler.postDelayed(longPressRunnable, settings.delayStartingMovementMs);
			}
			// Returning true claims the gesture so MOVE and UP are delivered to this listener.
			showMenu();
			enforceVolumeLimit(true, true);
			return true;

		case MotionEvent.ACTION_MOVE:
			float x = event.getRawX();
			float y = event.getRawY();

			// The first MOVE only rebases the origin to raw coordinates, so no jump comes from
			// mixing local and raw values.
			if (firstTouch) {
				touchDownX = x;
				touchDownY = y;
				firstTouch = false;
				if (settings.eventsLogbook) {
					AppUtils.appendLogbook(app, "FVBS onTouch " + event.getAction());
				}
				break;
			}
			int deltaX = (int) (x - touchDownX);
			int deltaY = (int) (y - touchDownY);

			if (dragEnabled) {
				moveButtons(deltaX, deltaY, false, false);

				// A move past half a button width on either axis cancels the long press and marks
				// the gesture as a drag, vibrating once if enabled.
				if (Math.abs(deltaX) > settings.sizePixelsWidth / 2 || Math.abs(deltaY) > settings.sizePixelsWidth / 2) {
					longPressPending = false;
					if (!dragged) {
						if (settings.vibrateOnStartMoving) {
							vibrate();
						}
						dragged = true;
					}
				}
			}
			if (longPressPending) {
				// Holding without moving past the threshold ends the drag once the hold time
				// passes, and the buttons snap back to their anchored place.
				if (dragEnabled && System.currentTimeMillis() - touchDownTime > settings.delayStartingMovementMs) {
					dragEnabled = false;
					updateButtons(false);
				}
			} else if (settings.floatingMenu && menuLayout != null) {
				// Highlights the menu item under the buttons with the button colour; the highlight
				// is cleared once when the buttons leave the menu.
				if (isTouchingMenu()) {
					int count = menuLayout.getChildCount();
					int selectedIndex = getMenuIndex();
					for (int i = 0; i < count; i++) {
						menuLayout.getChildAt(i).setBackgroundColor(i == selectedIndex ? settings.color : getResources().getColor(android.R.color.transparent));
					}
					menuHighlighted = true;
					break;
				} else if (menuHighlighted) {
					int count = menuLayout.getChildCount();
					for (int i = 0; i < count; i++) {
						menuLayout.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
					menuHighlighted = false;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (settings.eventsLogbook) {
				AppUtils.appendLogbook(app, "FVBS onTouch " + event.getAction());
			}
			if (longPressPending) {
				handler.removeCallbacks(longPressRunnable);
			}
			longPressPending = false;
			float rawX = event.getRawX();
			float rawY = event.getRawY();

			if (firstTouch) {
				touchDownX = rawX;
				touchDownY = rawY;
			}

			// After a long press the release sets the current level once more with the GUI shown,
			// which refreshes the panel and UI for the final value.
			if (longPressFired) {
				updateButtons(false);
				if (mutePressed) {
					toggleMute(6);
				} else {
					applyVolume(streamType, audioManager.getStreamVolume(streamType), 0, true, false, 6);
				}
			} else {
				if (dragEnabled) {
					dragEnabled = false;
					// Dropping the buttons on the menu runs that item instead of saving a
					// position; pass false keeps the release from also counting as a tap.
					if (settings.floatingMenu && menuLayout != null && isTouchingMenu()) {
						int index = getMenuIndex();
						View menuItem = menuLayout.getChildAt(index);
						int id = menuItem.getId();
						if (IdResources.ivSettings == id) {
							startActivity(new Intent(this, getSettingsActivityClass(this)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						} else if (IdResources.ivPause == id) {
							// Pause hides both overlays and sets reloadPending; restoreRunnable
							// shows them again after hideButtonMs unless refreshAll or a reload
							// does it sooner.
							settings.reloadPending = true;
							if (buttonsView != null) {
								buttonsView.setVisibility(View.GONE);
							}
							if (sideBarView != null) {
								sideBarView.setVisibility(View.GONE);
							}
							Toast.makeText(this, StringResources.change_permission_volume_icon_will_appear_soon, Toast.LENGTH_SHORT).show();
							handler.postDelayed(restoreRunnable, settings.hideButtonMs);
						} else if (IdResources.ivEnableLimiter == id) {
							settings.volumeLimiter = !settings.volumeLimiter;
							Toast.makeText(this, settings.volumeLimiter ? StringResources.enabled : StringResources.disabled, Toast.LENGTH_SHORT).show();
							settings.saveAll();
							enforceVolumeLimit(true, true);
						}
						pass = false;
					} else if (dragged || System.currentTimeMillis() - touchDownTime > settings.delayStartingMovementMs) {
						settings.savePosition(buttonsBaseX + (int) (rawX - touchDownX), buttonsBaseY + (int) (rawY - touchDownY));
						pass = false;
					}
					updateButtons(false);
				}
				// With lockPosition on, dragEnabled stays false, so every release without a long
				// press reaches this tap handling.
				if (pass) {
					if (mutePressed) {
						toggleMute(6);
					} else if (settings.doubleClickMute) {
						// With double-click mute, the first tap waits doubleClickMs in
						// singleTapRunnable. A second tap within that time cancels it and toggles
						// mute. tapCount is always reset to 0 by either path.
						tapCount++;
						switch (tapCount) {
						case 1:
							handler.postDelayed(singleTapRunnable, settings.doubleClickMs);
							break;
						case 2:
							tapCount = 0;
							handler.removeCallbacks(singleTapRunnable);
							toggleMute(6);
							break;
						}
					} else {
						stepVolume();
					}
				}
			}
			removeMenu();
			break;
		}
		return false;
	}

	/**
	 * Set on ACTION_DOWN when the touch started on the mute button; it blocks the long press and
	 * sends the release to toggleMute.
	 */
	private boolean mutePressed;

	/**
	 * The menu rectangle is extended upward by half its height, so the buttons count as over the
	 * menu slightly before they reach it.
	 */
	private boolean isTouchingMenu() {
		return rectsOverlap(menuX, menuX + menuWidth, menuY - menuHeight / 2, menuY + menuHeight, buttonsX, buttonsX + buttonsWidth, buttonsY, buttonsY + buttonsHeight);
	}

	/**
	 * Splits the menu width evenly between its items and picks the one under the buttons' left
	 * edge plus half a step. Menu x 390, width 300 and 3 items give step 100; buttons x 520 gives
	 * 180 / 100 = item 1, and buttons x 680 gives 3, which is pulled back to the last item 2.
	 */
	private int getMenuIndex() {
		int count = menuLayout.getChildCount();
		int step = menuWidth / count;
		int left = buttonsX - menuX + step / 2;
		if (left < 0) {
			left = 0;
		}
		int selectedIndex = left / step;
		if (selectedIndex == count) {
			selectedIndex--;
		}
		return selectedIndex;
	}

	private final Runnable singleTapRunnable = new Runnable() {

		@Override
		public void run() {
			onSingleTap();
		}
	};

	private final Runnable longPressRunnable = new Runnable() {

		@Override
		public void run() {
			onLongPress();
		}
	};

	private final Runnable hideBubbleRunnable = new Runnable() {
		@Override
		public void run() {
			removeBubble();
		}
	};

	private final Runnable showBubbleRunnable = new Runnable() {

		@Override
		public void run() {
			showBubble();
		}
	};
	private final Runnable restoreRunnable = new Runnable() {

		@Override
		public void run() {
			unhideControls();
		}
	};
	/**
	 * Created on the thread that builds the service, so every runnable here runs on the main
	 * thread and can touch the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs mobileVolumeUpdateMs after scheduleRefresh, enforces the limit and redraws through
	 * refreshStream, which also clears guiScheduled so the next volume change can schedule again.
	 */
	private final Runnable limitRunnable = new Runnable() {

		@Override
		public void run() {
			if (limitPending) {
				if (settings.volumeLimiter) {
					limitPending = false;
					if (settings.volumeLimiterVibrate) {
						vibrate();
					}
					if (settings.volumeLimiterMessage) {
						Toast.makeText(VolumeService.this, StringResources.volume_limited, Toast.LENGTH_SHORT).show();
					}
				}
			}
			enforceVolumeLimit(false, true);
			refreshStream();
		}
	};

	/**
	 * With two buttons a tap steps one level up or down with the panel allowed; with one button a
	 * tap opens the volume GUI instead.
	 */
	private void stepVolume() {
		if (settings.twoButtons) {
			adjustVolume(upPressed ? 1 : -1, true, 6);
		} else {
			showVolumeGui();
		}
	}

	/**
	 * Steps only if no second tap came within doubleClickMs, then resets the counter either way.
	 */
	private void onSingleTap() {
		if (tapCount == 1) {
			stepVolume();
		}
		tapCount = 0;
	}

	@SuppressLint("InflateParams") 
	private void showButtons() {
		if (settings.showButtons && settings.refreshLicense()) {
			if (buttonsView == null) {
				final LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				buttonsView = inflater.inflate(LayoutResources.virtual_volume_buttons, null);
				volumeButton = (ImageView) buttonsView.findViewById(IdResources.ivVolume);
				volumeButton.setOnTouchListener(this);

				downButton = (ImageView) buttonsView.findViewById(IdResources.ivVolumeDown);
				downButton.setOnTouchListener(this);

				muteButton = (ImageView) buttonsView.findViewById(IdResources.ivVolumeMute);
				muteButton.setOnTouchListener(this);
				updateButtons(true);
			}
		} else {
			removeButtons();
		}
	}

	@SuppressLint("InflateParams") 
	private void showSideBar() {
		if (settings.showSidebar && settings.refreshLicense()) {
			if (sideBarView == null) {
				final LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				sideBarView = inflater.inflate(LayoutResources.sidebar, null);
				sideBarImage = (ImageView) sideBarView.findViewById(IdResources.ivSideBar);
				sideBarImage.setOnTouchListener(sideBarTouchListener);
				placeSideBar(true);
			}
		} else {
			removeSideBar();
		}
	}

	/**
	 * Detaches each listener before removing the window, so a stray event cannot reach the service
	 * through a dropped button.
	 */
	private void removeButtons() {
		if (volumeButton != null) {
			volumeButton.setOnTouchListener(null);
			volumeButton = null;
		}
		if (downButton != null) {
			downButton.setOnTouchListener(null);
			downButton = null;
		}
		if (muteButton != null) {
			muteButton.setOnTouchListener(null);
			muteButton = null;
		}
		if (buttonsView != null) {
			windowManager.removeView(buttonsView);
			buttonsView = null;
		}
	}

	protected void initialize() {
		try {
			// Falls back to the application context if getApplication fails, and reports the
			// failure.
			app = (VolumeApplication) getApplication();
		} catch (Throwable t) {
			Log.e(TAG, "init", t);
			app = (VolumeApplication) getApplicationContext();
			app.reportError("getApplicationContext init error", t);
			AppUtils.logError(app, TAG + " getApplicationContext init error", t);
		}
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onCreate");
		}
		windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		bubbleCentered = true;
		// Defaults are set before the try, so a failed stream query leaves music as the stream and
		// -1 as the max, which skips the first UI update below.
		streamType = AudioManager.STREAM_MUSIC;
		limitPending = false;
		int currentVolume = 0;
		int currentVolumeMax = -1;
		try {
			streamType = AppUtils.getAudioStreamType(audioManager);
			currentVolume = audioManager.getStreamVolume(streamType);
			currentVolumeMax = audioManager.getStreamMaxVolume(streamType);
		} catch (Throwable t) {
			Log.e(TAG, "init", t);
			app.reportError("getCurrentStream init error", t);
			AppUtils.logError(app, TAG + " getCurrentStream init error", t);
		}

		monitorThread = null;

		// Preferences must be initialised before showButtons, showSideBar and startMonitor, which
		// all read them.
		settings.init(app);

		tapCount = 0;

		bubbleView = null;
		buttonsView = null;
		volumeButton = null;
		downButton = null;
		muteButton = null;
		sideBarView = null;
		sideBarImage = null;
		menuHighlighted = false;
		lastPackage = "";
		lastClass = "";

		showButtons();
		showSideBar();

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		LocalBroadcaster.getInstance(this).registerReceiver(commandReceiver, new IntentFilter(ACTION_COMMAND));

		LocalBroadcaster.getInstance(this).registerReceiver(activityReceiver, new IntentFilter(ACTION_ACTIVITY));

		LocalBroadcaster.getInstance(this).registerReceiver(volumeChangeReceiver, new IntentFilter(ACTION_VOLUME_CHANGE));

		startMonitor();

		int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A stored limit at or above the music max is reset to half the max, for example 15 gives
		// 7, and saved.
		if (settings.volumeLimit >= maxMusicVolume) {
			settings.volumeLimit = maxMusicVolume / 2;
			settings.saveVolumeLimit();
		}
		enforceVolumeLimit(true, true);

		if (currentVolumeMax > 0) {
			try {
				updateVolumeUi(currentVolume, currentVolumeMax, 0);
				if (settings.eWear) {
					onVolumeChanged(streamType, currentVolume, currentVolumeMax);
				}
			} catch (Throwable t) {
				Log.e(TAG, "init", t);
				app.reportError("init error", t);
				AppUtils.logError(app, TAG + " init error", t);
			}
		}

		// Registers the preference listener last, so a change cannot call reloadSettings before
		// the views and receivers exist.
		settings.registerPrefListener(this);
	}

	/**
	 * Entry point for bound clients; it always sets music and passes type 8, which neither
	 * vibration preference in applyVolume matches.
	 */
	public void setVolume(final int fullVolumeValue, final int fullVolumeMax) {
		applyVolume(AudioManager.STREAM_MUSIC, fullVolumeValue, fullVolumeMax, false, false, 8);
	}

	/**
	 * Empty hook, called only when eWear is on, so a subclass can forward volume changes.
	 */
	protected void onVolumeChanged(int streamType, int volume, int maxvolume) {
	}

	/**
	 * Synchronized so callers on different paths cannot interleave their read-modify-set of a
	 * stream. A max of 0 or less means use the stream's own max. Above the music limit the level
	 * is clamped and set at once, and setNow forces the second set with flags. For example limit
	 * 10 and value 12 set 10 twice. Otherwise the level is set only when it lies in range, differs
	 * from the current one and the given max matches the stream's, so 16 on a 15-step stream is
	 * ignored.
	 */
	protected synchronized void applyVolume(final int streamType, int value, int streamMaxVolume, final boolean showGui, boolean setNow, final int type) {
		try {
			int maxVolume = audioManager.getStreamMaxVolume(streamType);
			if (streamMaxVolume <= 0) {
				streamMaxVolume = maxVolume;
			}
			if (settings.volumeLimiter && streamType == AudioManager.STREAM_MUSIC && settings.volumeLimit > 0) {
				if (value > settings.volumeLimit) {
					value = settings.volumeLimit;
					if (settings.eventsLogbook) {
						AppUtils.logFormatted(app, "VL1", settings.volumeLimit, value, streamMaxVolume);
					}
					audioManager.setStreamVolume(streamType, value, 0);
					if (settings.volumeLimiterVibrate) {
						vibrate();
					}
					if (settings.volumeLimiterMessage) {
						Toast.makeText(this, StringResources.volume_limited, Toast.LENGTH_SHORT).show();
					}
					handler.postDelayed(updateRunnable, settings.limiterRateMs);
					setNow = true;
				}
			}
			if (value >= 0 && value <= streamMaxVolume) {
				if (setNow || audioManager.getStreamVolume(streamType) != value && streamMaxVolume == maxVolume) {
					try {
						// The volume panel is shown only when both the preference and the caller
						// ask for it. Otherwise sound and vibration are left out.
						audioManager.setStreamVolume(streamType, value, (settings.showGuiOnVolumeChange && showGui) ? AudioManager.FLAG_SHOW_UI : AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						if ((settings.vibrateOnVolumeChange && type == 6) || (settings.notificationVibrate && type == 5)) {
							vibrate();
						}
						updateVolumeUi(value, streamMaxVolume, type);
					} catch (Throwable t) {
						Log.e(TAG, "updateAllVolume error", t);
						app.reportError("updateAllVolume error", t);
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "updateAllVolume", t);
			app.reportError("updateAllVolume error", t);
			AppUtils.logError(app, TAG + " updateAllVolume error", t);
		}
	}

	@Override
	public void onDestroy() {
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onDestroy");
		}
		removeButtons();
		removeSideBar();
		removeBubble();
		removeMenu();
		if (monitorThread != null) {
			monitorThread.interrupt();
		}
		settings.unregisterPrefListener(this);
		removeBubble();
		LocalBroadcaster.getInstance(this).unregisterReceiver(commandReceiver);
		LocalBroadcaster.getInstance(this).unregisterReceiver(activityReceiver);
		LocalBroadcaster.getInstance(this).unregisterReceiver(volumeChangeReceiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Steps from the current level by the given direction; a step past either end fails the range
	 * check in applyVolume and changes nothing.
	 */
	protected void adjustVolume(int direction, boolean showGui, int type) {
		int currentStream = AppUtils.getAudioStreamType(audioManager);
		applyVolume(currentStream, audioManager.getStreamVolume(currentStream) + direction, 0, showGui, false, type);
	}

	/**
	 * Every key except y triggers a full reload first; then notification keys restart or re-post
	 * the notification. From Android N up, a colour change restarts the foreground notification
	 * rather than re-posting it.
	 */
	public void onPreferenceChanged(String key) {
		if (!"y".equals(key) && !"y".equals(key)) {
			reloadSettings();
			if (key.equals("show_notification")) {
				if (settings.showNotification) {
					startForegroundNotification();
				} else {
					stopForegroundNotification();
				}
			} else if (key.equals("e_n_color") || //
					key.equals("show_buttons") || //
					key.equals("notification_min_priority") || //
					(!settings.notificationColorEnabled && (key.equals("color") || key.equals("transparency"))) || //
					((settings.notificationColorEnabled || !settings.showButtons) && (key.equals("n_color")//
							|| key.equals("n_bg_color") || key.equals("n_transparency")))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //
					stopForegroundNotification();
					startForegroundNotification();
				} else {
					getNotification();
				}
			} else if (key.equals("show_buttons_notification") || key.equals("show_notification_top") || key.equals("show_notification_icons") || key.equals("n_level_pos") || key.equals("show_volume_in_percentage")) {
				stopForegroundNotification();
				startForegroundNotification();
			} else if (key.equals("eula_accepted")) {
				reloadSettings();
			}
		}
	}

	/**
	 * Shows or hides the buttons and side bar that exist without removing their windows.
	 */
	public void setControlsVisible(final boolean visible) {
		if (buttonsView != null) {
			buttonsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (sideBarView != null) {
			sideBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds and posts the notification only when enabled, and returns null otherwise. The percent
	 * is rounded: 7 of 15 gives (700 + 7) / 15 = 47, which picks the medium icon, with 0 for off,
	 * up to 33 for low and up to 67 for medium.
	 */
	public Notification buildNotification(int volume, int streamMax) {
		Notification notification = null;
		if (settings.showNotification) {
			int volumePercent = (volume * 100 + streamMax / 2) / streamMax;
			if (settings.showNotificationIcons) {
				if (volumePercent <= 0) {
					notificationIcon = DrawableResources.ic_volume_off;
				} else if (volumePercent <= 33) {
					notificationIcon = DrawableResources.ic_volume_low;
				} else if (volumePercent <= 67) {
					notificationIcon = DrawableResources.ic_volume_med;
				} else {
					notificationIcon = DrawableResources.ic_volume_hi;
				}
			} else {
				notificationIcon = DrawableResources.ic_volume_hi;
			}
			RemoteViews contentView;
			if (settings.showButtonsNotification) {
				// Without its own notification colours and with buttons shown, the notification
				// reuses the button colour, transparency and background.
				int outputAlpha = !settings.notificationColorEnabled && settings.showButtons ? settings.transparency : settings.notificationTransparency;
				int outputColor = !settings.notificationColorEnabled && settings.showButtons ? settings.color : settings.notificationColor;
				int bgColor = !settings.notificationColorEnabled && settings.showButtons ? settings.bgColor : settings.notificationBgColor;
				int layoutResourceId = LayoutResources.notification;
				if (settings.notificationLevelPos == 1) {
					layoutResourceId = LayoutResources.notification_l;
				} else if (settings.notificationLevelPos == 2) {
					layoutResourceId = LayoutResources.notification_r;
				}
				contentView = new RemoteViews(getPackageName(), layoutResourceId);
				contentView.setOnClickPendingIntent(IdResources.muteButton, createServicePendingIntent(app, 4, CMD_BUTTON_MUTE, VIS.class));
				contentView.setOnClickPendingIntent(IdResources.downButton, createServicePendingIntent(app, 3, CMD_BUTTON_VOLUME_DOWN, VIS.class));
				contentView.setOnClickPendingIntent(IdResources.upButton, createServicePendingIntent(app, 2, CMD_BUTTON_VOLUME_UP, VIS.class));
				contentView.setOnClickPendingIntent(IdResources.volume, createServicePendingIntent(app, 1, CMD_BUTTON_MENU, VIS.class));
				contentView.setImageViewBitmap(IdResources.muteButton, tintBitmap(DrawableResources.ic_volume_off_white, outputColor, outputAlpha));
				contentView.setImageViewBitmap(IdResources.downButton, tintBitmap(DrawableResources.ic_volume_down_white, outputColor, outputAlpha));
				contentView.setImageViewBitmap(IdResources.upButton, tintBitmap(DrawableResources.ic_volume_up_white, outputColor, outputAlpha));
				contentView.setImageViewBitmap(IdResources.bg, tintBitmap(DrawableResources.blank, bgColor, 255));
				if (settings.notificationLevelPos != 0) {
					if (settings.showVolumePercentage) {
						contentView.setTextViewText(IdResources.percent, getString(StringResources.volume_n, volumePercent));
					} else {
						contentView.setTextViewText(IdResources.percent, getString(StringResources.volume__n, volume, streamMax));
					}
					contentView.setTextColor(IdResources.percent, outputColor);
				}
			} else {
				contentView = new RemoteViews(getPackageName(), LayoutResources.notification_simple);
				if (settings.showVolumePercentage) {
					contentView.setTextViewText(IdResources.percent, getString(StringResources.volume_, volumePercent));
				} else {
					contentView.setTextViewText(IdResources.percent, getString(StringResources.volume__, volume, streamMax));
				}
			}
			String title = getString(StringResources.volume);
			// The timestamp is set one hour ahead when showNotificationTop is on and one hour back
			// otherwise.
			long when = System.currentTimeMillis() + (settings.showNotificationTop ? 1000 * 60 * 60 : -1000 * 60 * 60);
			notification = new Notification(notificationIcon, title, when);
			notification.contentView = contentView;
			notification.contentIntent = createServicePendingIntent(app, 1, CMD_BUTTON_MENU, VIS.class);
			// The flags keep the notification from being swiped away and alert only on the first
			// post, so volume updates re-post it silently.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
			if (settings.notificationMinPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.priority = Notification.PRIORITY_MIN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification.visibility = Notification.VISIBILITY_PUBLIC;
			}
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
		return notification;
	}

	/**
	 * LightingColorFilter with add 0 multiplies each channel, so white pixels take the colour and
	 * black ones stay black; the alpha is applied through the paint.
	 */
	public Bitmap tintBitmap(int drawableId, int color, int alpha) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), drawableId);
		Bitmap dest = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		int c = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		ColorFilter filter = new LightingColorFilter(c, 0);
		paint.setColorFilter(filter);
		paint.setAlpha(alpha);
		canvas.drawBitmap(b, 0, 0, paint);
		return dest;
	}

	/**
	 * Saves the current level before muting and restores it on the next call: volume 9 mutes and
	 * remembers 9, and the next call sets 9. If nothing was saved, it unmutes to the stream max.
	 */
	public void toggleMute(final int type) {
		int currentStream = AppUtils.getAudioStreamType(audioManager);
		int volume = audioManager.getStreamVolume(currentStream);
		int newVolume;
		if (volume == 0) {
			newVolume = lastVolume;
			if (newVolume <= 0) {
				newVolume = audioManager.getStreamMaxVolume(currentStream);
			}
		} else {
			lastVolume = volume;
			newVolume = 0;
		}
		applyVolume(currentStream, newVolume, 0, true, false, type);
	}

	public int getCurrentVolume() {
		return audioManager.getStreamVolume(AppUtils.getAudioStreamType(audioManager));
	}

	public int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AppUtils.getAudioStreamType(audioManager));
	}

	public int getMusicMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Enforces the limit and redraws first. The native path sets the current level again with
	 * FLAG_SHOW_UI, which opens the system volume panel without changing the level.
	 */
	public void showVolumeGui() {
		enforceVolumeLimit(true, true);
		refreshStream();
		if (settings.nativeGui) {
			try {
				int stream = AppUtils.getAudioStreamType(audioManager);
				audioManager.setStreamVolume(stream, audioManager.getStreamVolume(stream), AudioManager.FLAG_SHOW_UI);
			} catch (Throwable t) {
				Log.e(TAG, "showVolumeGUI error", t);
				app.reportError("showVolumeGUI error", t);
			}
		} else {
			showBubble();
		}
	}

	@SuppressLint("InflateParams") 
	protected void showBubble() {
		if (settings.refreshLicense()) {
			WindowManager.LayoutParams params = createLayoutParams();
			params.width = Math.min(settings.displayWidthPx * 5 / 6, (int) (350f * settings.density));
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			if (bubbleCentered) {
				bubbleX = (settings.displayWidthPx - params.width) / 2;
				bubbleY = settings.displayHeightPx / 2;
				bubbleCentered = false;
			}
			params.x = bubbleX;
			params.y = bubbleY;
			if (bubbleView == null) {
				final LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				bubbleView = inflater.inflate(LayoutResources.volume_bubble, null);
				bubbleView.setOnTouchListener(bubbleTouchListener);
				windowManager.addView(bubbleView, params);
			} else {
				windowManager.updateViewLayout(bubbleView, params);
			}
			int progress = audioManager.getStreamVolume(streamType);
			int max = audioManager.getStreamMaxVolume(streamType);

			SeekBar seekbar = (SeekBar) bubbleView.findViewById(IdResources.seekbar);
			seekbar.setMax(max);
			seekbar.setProgress(progress);
			seekbar.setOnSeekBarChangeListener(this);
		}
	}

	private boolean limitPending;

	/**
	 * The bubble re-centres on its next show, and the buttons return to the reset position.
	 */
	public void resetBubble() {
		bubbleCentered = true;
		settings.resetPosition();
		updateButtons(false);
	}

	/**
	 * Redraws for the current stream and allows scheduleRefresh to queue again.
	 */
	private void refreshStream() {
		refreshVolume(AppUtils.getAudioStreamType(audioManager));
		guiScheduled = false;
	}

	/**
	 * Reloads everything and restores controls hidden by a pending pause.
	 */
	public void refreshAll() {
		reloadSettings();
		unhideControls();
	}

	/**
	 * buildNotification returns null when the notification is off, so the service is not moved to
	 * the foreground then.
	 */
	public void startForegroundNotification() {
		Notification notification = getNotification();
		if (notification != null) {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * stopForeground(false) keeps the notification, so cancel removes it explicitly.
	 */
	public void stopForegroundNotification() {
		stopForeground(false);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		notificationIcon = 0;
	}

	/**
	 * Builds and also posts the notification for the current stream's level.
	 */
	public Notification getNotification() {
		int currentStream = AppUtils.getAudioStreamType(audioManager);
		return buildNotification(audioManager.getStreamVolume(currentStream), audioManager.getStreamMaxVolume(currentStream));
	}

	/**
	 * Redraws every placed instance of the AppWidget provider.
	 */
	public void updateWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(app, AppWidget.class))) {
			AppWidget.updateWidget(app, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Reads the colour and transparency keys straight from the default preferences, with resource
	 * defaults, so it works without a running service.
	 */
	public static Bitmap loadTintedBitmap(final Context context, final int resId) {
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap dest = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		int defaultColor = context.getResources().getColor(ColorResources.p_bg_color_default_value);
		int defaultTransparency = context.getResources().getInteger(IntegerResources.p_transparency_default_value);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int outputColor = sharedPreferences.getInt("color", defaultColor);
		int outputAlpha = sharedPreferences.getInt("transparency", defaultTransparency);
		int color = Color.rgb(Color.red(outputColor), Color.green(outputColor), Color.blue(outputColor));
		ColorFilter filter = new LightingColorFilter(color, 0);
		paint.setColorFilter(filter);
		paint.setAlpha(outputAlpha);
		canvas.drawBitmap(b, 0, 0, paint);
		return dest;
	}

	/**
	 * Prefers a class named FVBS in the running package and falls back to this class if there is
	 * none.
	 */
	public static Class<?> getServiceClass(final Context context) {
		try {
			return Class.forName(context.getPackageName() + ".FVBS");
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "getFVBSClass", e);
		}
		return VolumeService.class;
	}

	public static Class<?> getSettingsActivityClass(final Context context) {
		try {
			return Class.forName(context.getPackageName() + ".SettingsActivity");
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "getSettingsActivityClass", e);
		}
		return SettingsActivity.class;
	}

	/**
	 * The limiter recheck queued by enforceVolumeLimit and applyVolume.
	 */
	private final Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			enforceVolumeLimit(true, true);
		}
	};
	

	/**
	 * Redraws the UI for the ring stream while ringing, the call stream during a call and music
	 * when idle.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String ignored) {
			super.onCallStateChanged(state, ignored);
			if (settings.eventsLogbook) {
				AppUtils.appendLogbook(app, "FVBS onCallStateChanged " + state);
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				refreshVolume(AudioManager.STREAM_RING);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				refreshVolume(AudioManager.STREAM_VOICE_CALL);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				refreshVolume(AudioManager.STREAM_MUSIC);
				break;
			default:
				refreshVolume(AppUtils.getAudioStreamType(audioManager));
				break;
			}
		}
	};

	/**
	 * Ignores broadcasts without a package. It can toast each new component, and it hides or shows
	 * the visible overlays by app list. With a white list, a listed package shows them and others
	 * hide them. With a black list, a listed package hides them. The package installer always
	 * hides them.
	 */
	private void handleActivityChange(final Context context, final Intent data) {
		String componentPackage = data.getStringExtra(CP);
		String componentClass = data.getStringExtra(CC);
		if (componentPackage == null) {
			return;
		}
		if (settings.showAllWindowsChange) {
			if (!lastPackage.equals(componentPackage) || !lastClass.equals(componentClass)) {
				lastPackage = componentPackage;
				lastClass = componentClass;
				if (lastClass == null) {
					lastClass = "";
				}
				String msg = lastClass.equals("") ? lastPackage : (lastPackage + "/" + lastClass);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
		if (settings.volumeIconAutoShow) {
			boolean buttonsShown = settings.showButtons && buttonsView != null;
			boolean sideBarShown = settings.showSidebar && sideBarView != null;
			if (buttonsShown || sideBarShown) {
				if (settings.notifyAllWindowsChange || getActivityInfo(componentPackage, componentClass) != null) {
					boolean hide = "com.google.android.packageinstaller".equals(componentPackage) || settings.whitelist.contains(componentPackage) != settings.appListIsWhite;

					int visibility = hide ? View.GONE : View.VISIBLE;
					if (buttonsShown) {
						buttonsView.setVisibility(visibility);
					}
					if (sideBarShown) {
						sideBarView.setVisibility(visibility);
					}
				}
			}
		}
	}

	/**
	 * Local receivers for the actions registered in initialize; they run on the main thread and
	 * hand off to the methods below.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			handleCommand(context, intent);
		}
	};

	private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			handleActivityChange(context, intent);
		}
	};

	private final BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Enforces the limit without vibrating or a toast, then coalesces the redraw through
			// scheduleRefresh.
			enforceVolumeLimit(false, false);
			scheduleRefresh();
		}
	};

	/**
	 * Coalesces bursts of volume change broadcasts into one limitRunnable run; the lock on
	 * settings keeps the check-and-set of guiScheduled atomic.
	 */
	private void scheduleRefresh() {
		synchronized (settings) {
			if (!guiScheduled) {
				guiScheduled = true;
				handler.postDelayed(limitRunnable, settings.mobileVolumeUpdateMs);
			}
		}
	}

	/**
	 * The polling thread starts only when buttons and side bar are both enabled, auto-show is on
	 * and its type is 0, and a new thread replaces one that has ended. With auto-show off the
	 * buttons are made visible.
	 */
	private void startMonitor() {
		if (settings.showButtons && settings.showSidebar) {
			if (settings.volumeIconAutoShow) {
				if (settings.autoShowVolumeType == 0) {
					if (monitorThread == null || !monitorThread.isAlive()) {
						monitorThread = new Thread(new Runnable() {
							@Override
							public void run() {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								monitorForegroundApp();
							}
						});
						monitorThread.start();
					}
				}
			} else if (buttonsView != null) {
				buttonsView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Polls the top task once per second plus 90 ms per delay unit (for example, delay 10 gives
	 * 1900 ms). It broadcasts only when the package changes. The thread ends with the loop, or when
	 * it is interrupted.
	 */
	private void monitorForegroundApp() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		String lastKnownApp = "";
		// The condition is rechecked on every pass, so turning auto-show off ends the thread after
		// its current sleep.
		while (settings.volumeIconAutoShow && settings.autoShowVolumeType == 0 && !AppUtils.isLollipopMr1OrLater) {
			// Asks for only the topmost task and reads its top activity.
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			String packageName = tasks.get(0).topActivity.getPackageName();
			final String className = tasks.get(0).topActivity.getClassName();
			if (!packageName.equals(lastKnownApp)) {
				LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(ACTION_ACTIVITY).putExtra(CC, className).putExtra(CP, packageName));
			} else {
				packageName = lastKnownApp;
			}
			try {
				Thread.sleep(1000 + settings.volumeIconAutoShowDelay * 90);
			} catch (InterruptedException e) {
				Log.d(TAG, "sleep error", e);
				break;
			}
			lastKnownApp = packageName;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onStartCommand");
		}

		return START_STICKY;
	}

	/**
	 * A 50 ms pulse used for every vibration feedback in this class.
	 */
	private void vibrate() {
		((Vibrator) app.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onBind");
		}
		return binder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (settings.eventsLogbook) {
			AppUtils.appendLogbook(app, "FVBS onConfigurationChanged");
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int x = settings.getIconX();
			int y = settings.getIconY();
			float halfHeight = settings.displayHeightPx / 2.0f;
			float newXProportion = x / (float) settings.displayWidthPx;
			float newYProportion = (y + halfHeight) / settings.displayHeightPx;
			float bubbleXProportion = bubbleX / (float) settings.displayWidthPx;
			float bubbleYProportion = (bubbleY + halfHeight) / settings.displayHeightPx;
			float sideBarXProportion = settings.sbPositionPx / (float) settings.displayWidthPx;
			float sideBarYProportion = (halfHeight + settings.sbPositionOffsetPx) / settings.displayHeightPx;

			settings.displayHeightPx = getResources().getDisplayMetrics().heightPixels;
			settings.displayWidthPx = getResources().getDisplayMetrics().widthPixels;
			settings.computeLayout();
			int offset = settings.displayHeightPx / 2;
			settings.savePosition((int) (newXProportion * settings.displayWidthPx), (int) (newYProportion * settings.displayHeightPx) - offset);
			settings.sbPositionPx = (int) (sideBarXProportion * settings.displayWidthPx);
			settings.sbPositionOffsetPx = (int) (sideBarYProportion * settings.displayHeightPx) - offset;
			updateButtons(false);
			placeSideBar(false);
			bubbleX = clampBubbleX((int) (bubbleXProportion * settings.displayWidthPx));
			bubbleY = clampBubbleY((int) (bubbleYProportion * settings.displayHeightPx) - offset);
			if (bubbleView != null) {
				handler.post(showBubbleRunnable);
			}
		}
		removeMenu();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!VolumePreferences.isSdkUnsupported(this)) {
			initialize();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			applyVolume(AppUtils.getAudioStreamType(audioManager), progress, 0, false, false, 8);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (settings.getBoolPref("preference_listener", false)) {
			onPreferenceChanged(key);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (settings.autoHideGui) {
			handler.removeCallbacks(hideBubbleRunnable);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (settings.autoHideGui) {
			handler.postDelayed(hideBubbleRunnable, settings.autoHideGuiMs);
		}
	}
}
