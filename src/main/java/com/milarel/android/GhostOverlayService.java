/*
 * Runs a foreground service that shows a draggable floating ghost bubble as an overlay window on
 * the default display, opens the app when the bubble is tapped, and marks pending notices with a
 * counter badge. The static entry points reach the live service through the volatile instance
 * field and post their work to a main-looper handler, so that work runs on the main thread.
 * onStartCommand posts the ongoing notification, enters the foreground and starts a one-second
 * check loop. Each pass of that loop calls refresh, which asks GhostOverlayPolicy whether to show
 * the bubble, rebuilds the bubble when its look changed, clamps its position, and adds or updates
 * the window. A missing enabled, permission or channel flag, or a window failure, goes through
 * disable, which persists the overlay as off and stops the service.
 */
package com.milarel.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class GhostOverlayService extends Service {
	private static final String START = "com.milarel.android.OVERLAY_START";
	private static final String STOP = "com.milarel.android.OVERLAY_STOP";
	/**
	 * Serves as the foreground notification id and as the request code of both PendingIntents; one
	 * is an activity intent and the other a service intent, so they do not replace each other.
	 */
	private static final int NOTICE = 7071;
	/**
	 * Set in onCreate only after a default display and window manager are obtained, and cleared in
	 * onDestroy only if it still points at this object; static callers copy it into a local before
	 * use.
	 */
	private static volatile GhostOverlayService instance;
	/**
	 * Written from any caller, then read by refresh and onSignal; while it is true, signals are
	 * dropped and cleared.
	 */
	private static volatile boolean mainVisible;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GhostOverlayState state;
	private WindowManager manager;
	private Context overlayContext;
	private FrameLayout bubble;
	private WindowManager.LayoutParams params;
	private TextView dot;
	/**
	 * True only between a successful foreground start and disable or onDestroy; refresh, the check
	 * loop and signals do nothing while it is false.
	 */
	private boolean started;
	private boolean registered;
	private boolean attached;
	private boolean collapsed;
	private boolean dockLeft;
	private boolean dragging;
	/**
	 * Snapshot of the collapsed, dock-side and alerted state the current bubble was built with;
	 * refresh rebuilds the views when any of them differs from the live values.
	 */
	private boolean renderedCollapsed;
	private boolean renderedDockLeft;
	private boolean renderedAlerted;
	/**
	 * Usable area in window pixels after system bars, display cutout and the edge gap, recomputed
	 * by updateBounds before each use.
	 */
	private int left;
	private int right;
	private int top;
	private int bottom;
	/**
	 * -1 means no position yet; updateBounds then places the bubble at the right edge, a third of
	 * the way down the free height.
	 */
	private int positionX = -1;
	private int positionY = -1;
	private int downPositionX;
	private int downPositionY;
	/**
	 * elapsedRealtime deadline during which a signal makes the bubble show; 0 means no active
	 * signal.
	 */
	private long signalUntil;
	/**
	 * Time of the last animated signal, or -1 for none; it is passed to the policy so that
	 * repeated signals can skip the slide-in animation.
	 */
	private long lastSignal = -1L;
	/**
	 * While this deadline is in the future and notices are pending, a tap opens the radio push
	 * route instead of the home screen.
	 */
	private long radioSignalUntil;
	private float downX;
	private float downY;
	/**
	 * Capped at 100 in onSignal; the badge shows "99+" for any value above 99.
	 */
	private int noticeCount;

	public static boolean running() {
		GhostOverlayService current = instance;
		return current != null && current.started;
	}

	/**
	 * Rebuilds and normalizes the stored state, then starts the service only when
	 * GhostOverlayPolicy.restore accepts the stored flags, the running state and main visibility;
	 * a runtime failure is swallowed so the calling activity is unaffected.
	 */
	public static void restoreFromActivity(Activity activity) {
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		try {
			GhostOverlayState stored = new GhostOverlayState(activity);
			stored.normalize();
			if (GhostOverlayPolicy.restore(stored.enabled(), running(), mainVisible, stored.permission(), stored.channel()))
				startFromActivity(activity);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * The static flag changes at once, while the view work is posted; becoming visible drops every
	 * pending signal before refresh runs.
	 */
	public static void mainVisible(boolean visible) {
		mainVisible = visible;
		GhostOverlayService current = instance;
		if (current != null)
			current.handler.post(() -> {
				if (visible)
					current.clearSignal();
				current.refresh();
			});
	}

	public static void signal() {
		GhostOverlayService current = instance;
		if (current != null)
			current.handler.post(current::onSignal);
	}

	/**
	 * Durations that are not positive or exceed MAX_TTL_MILLIS are ignored. The radio deadline is
	 * set only if some notice is pending after onSignal, so a signal rejected with nothing pending
	 * leaves no radio route behind.
	 */
	public static void signalRadio(long durationMillis) {
		GhostOverlayService current = instance;
		if (current != null && durationMillis > 0L && durationMillis <= GhostRadioPushPayload.MAX_TTL_MILLIS)
			current.handler.post(() -> {
				current.onSignal();
				if (current.noticeCount > 0)
					current.radioSignalUntil = SystemClock.elapsedRealtime() + durationMillis;
			});
	}

	public static void clearSignalIfRunning() {
		GhostOverlayService current = instance;
		if (current != null)
			current.handler.post(() -> {
				current.clearSignal();
				current.refresh();
			});
	}

	/**
	 * The START action is required, because onStartCommand disables the overlay for any other
	 * action.
	 */
	public static void startFromActivity(Activity activity) {
		activity.startForegroundService(new Intent(activity, GhostOverlayService.class).setAction(START));
	}

	/**
	 * The persisted flags are turned off first, and the finally block makes stopService run even
	 * if that write throws.
	 */
	public static void stop(Context context) {
		try {
			new GhostOverlayState(context).set(false, false);
		} finally {
			context.stopService(new Intent(context, GhostOverlayService.class));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		state = new GhostOverlayState(this);
		DisplayManager displayManager = getSystemService(DisplayManager.class);
		Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
		// Without a default display there is no overlay context and instance stays null, so every
		// static call becomes a no-op.
		if (display == null) {
			stopSelf();
			return;
		}
		// A window context of the overlay type gives a WindowManager and resources that match that
		// window type; every bubble view is created from this context.
		overlayContext = createDisplayContext(display)
				.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
		manager = overlayContext.getSystemService(WindowManager.class);
		instance = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen off, screen on and user-present broadcasts trigger refresh so the bubble follows
		// lock state; the flag lets onDestroy unregister only after a successful register.
		registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
		registered = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or the STOP action, which the notification's off button sends, turns the
		// overlay off and persists it as off.
		if (intent == null || STOP.equals(intent.getAction())) {
			disable();
			return START_NOT_STICKY;
		}
		// Each start rechecks every precondition: the window manager, the START action, and the
		// stored enabled, permission and channel flags.
		if (manager == null || overlayContext == null || !START.equals(intent.getAction()) || !state.enabled()
				|| !state.permission() || !state.channel()) {
			disable();
			return START_NOT_STICKY;
		}
		try {
			NotificationManager notifications = getSystemService(NotificationManager.class);
			if (notifications == null)
				throw new IllegalStateException();
			// The channel is created or updated on each start with low importance, no badge and
			// hidden lock-screen content; state.channel() is then read again, and a false result
			// aborts through disable.
			NotificationChannel notificationChannel = new NotificationChannel(GhostOverlayState.CHANNEL,
					"Fantasminha flutuante", NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setDescription("Atalho opcional. Nenhuma mensagem ou conexão é exibida nesta notificação.");
			notificationChannel.setShowBadge(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notifications.createNotificationChannel(notificationChannel);
			if (!state.channel())
				throw new IllegalStateException();
			// Tapping the notification body opens the home activity, and the action button
			// delivers STOP to this service.
			PendingIntent open = PendingIntent.getActivity(this, NOTICE, homeIntent(this),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			PendingIntent off = PendingIntent.getService(this, NOTICE,
					new Intent(this, GhostOverlayService.class).setAction(STOP),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notice = new Notification.Builder(this, GhostOverlayState.CHANNEL)
					.setSmallIcon(R.drawable.ghost_monochrome)
					.setContentTitle("Fantasminha ativo")
					.setContentText("Atalho flutuante autorizado por você")
					.setContentIntent(open)
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					.setShowWhen(false)
					.setLocalOnly(true)
					.setVisibility(Notification.VISIBILITY_SECRET)
					.setCategory(Notification.CATEGORY_SERVICE)
					.addAction(new Notification.Action.Builder(null, "Desativar", off).build())
					.build();
			// On API 34 and above the foreground start must name a service type, so the
			// special-use type is passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			else
				startForeground(NOTICE, notice);
			// The check loop is posted only once; repeated START intents only refresh the bubble.
			if (!started) {
				started = true;
				handler.post(check);
			}
			refresh();
		} catch (RuntimeException error) {
			disable();
		}
		return START_NOT_STICKY;
	}

	static Intent homeIntent(Context context) {
		// NEW_TASK is needed because the service is not an activity, and REORDER_TO_FRONT brings
		// an existing MainActivity forward instead of stacking a new one.
		return new Intent(context, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The device counts as unlocked only if the screen is interactive and neither the keyguard nor
	 * the device is locked; a missing system service counts as locked.
	 */
	private boolean unlocked() {
		PowerManager power = getSystemService(PowerManager.class);
		KeyguardManager keyguard = getSystemService(KeyguardManager.class);
		return power != null && power.isInteractive() && keyguard != null && !keyguard.isKeyguardLocked()
				&& !keyguard.isDeviceLocked();
	}

	/**
	 * Eligibility calls the policy with -1 as the previous signal time, and the animation decision
	 * calls it again with lastSignal. The count can therefore grow while the animation is
	 * throttled.
	 */
	private void onSignal() {
		long now = SystemClock.elapsedRealtime();
		boolean eligible = GhostOverlayPolicy.signalAllowed(state.enabled(), started, unlocked(), now, -1L);
		if (!eligible || mainVisible || !state.permission() || !state.channel())
			return;
		noticeCount = Math.min(100, noticeCount + 1);
		boolean animate = GhostOverlayPolicy.signalAllowed(true, true, true, now, lastSignal);
		if (animate)
			lastSignal = now;
		// Each accepted signal restarts the show window from now, even when it is not animated.
		signalUntil = now + GhostOverlayPolicy.SIGNAL_MS;
		refresh();
		if (animate && attached && bubble != null && ValueAnimator.areAnimatorsEnabled()) {
			// The slide comes from whichever bound is closer. For example, with left 16, right
			// 1064, width 120 and x 100, the left gap of 84 is below the right gap of 844, so the
			// bubble starts at minus 10dp, or minus 4dp when collapsed.
			boolean fromLeft = positionX - left < (right - params.width) - positionX;
			// Cancelling first lets a new signal restart from the offset instead of stacking on a
			// running animation.
			bubble.animate().cancel();
			bubble.setTranslationX(fromLeft ? -dp(collapsed ? 4 : 10) : dp(collapsed ? 4 : 10));
			bubble.setAlpha(0.5f);
			bubble.setScaleX(0.94f);
			bubble.setScaleY(0.94f);
			bubble.animate().translationX(0f).alpha(1f).scaleX(1f).scaleY(1f).setDuration(280L)
					.setInterpolator(new DecelerateInterpolator()).start();
		}
	}

	/**
	 * Resets the counter, both deadlines and the animation throttle; the dot is hidden directly
	 * because refresh may return before it reaches the badge code.
	 */
	private void clearSignal() {
		signalUntil = 0L;
		lastSignal = -1L;
		radioSignalUntil = 0L;
		noticeCount = 0;
		if (dot != null) {
			dot.setText("");
			dot.setVisibility(View.GONE);
		}
	}

	/**
	 * started is checked again after refresh because refresh can call disable; without that check
	 * the loop would repost itself after teardown.
	 */
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			if (started) {
				refresh();
				if (started)
					handler.postDelayed(this, 1_000L);
			}
		}
	};

	private void refresh() {
		if (!started)
			return;
		// Order matters: authorization, then clearing signals when locked or the main UI is
		// visible, then expiry, then the show decision, then a rebuild, then bounds, the badge and
		// the window.
		boolean authorized = state.permission() && state.channel();
		if (!state.enabled() || !authorized) {
			disable();
			return;
		}
		boolean unlocked = unlocked();
		if (mainVisible || !unlocked)
			clearSignal();
		long now = SystemClock.elapsedRealtime();
		if (signalUntil > 0L && signalUntil <= now)
			signalUntil = 0L;
		boolean show = GhostOverlayPolicy.show(state.enabled(), state.keepVisible(), mainVisible, unlocked, authorized,
				authorized, now, signalUntil);
		if (!show) {
			removeBubble();
			return;
		}
		// buildBubble also snaps positionX to the docked edge, so a change of look moves the
		// bubble to its side.
		if (bubble == null || params == null || renderedCollapsed != collapsed || renderedDockLeft != dockLeft
				|| renderedAlerted != (noticeCount > 0))
			buildBubble();
		updateBounds();
		// Position is kept between the current bounds minus the window size, which pulls the
		// bubble back in after a rotation shrinks the area.
		params.x = positionX = GhostOverlayPolicy.clamp(positionX, left, right - params.width);
		params.y = positionY = GhostOverlayPolicy.clamp(positionY, top, bottom - params.height);
		if (dot != null) {
			dot.setText(noticeCount > 99 ? "99+" : Integer.toString(noticeCount));
			dot.setVisibility(noticeCount <= 0 ? View.GONE : View.VISIBLE);
		}
		try {
			// The first show uses addView and later shows use updateViewLayout; a failure in
			// either disables the whole overlay.
			if (!attached) {
				manager.addView(bubble, params);
				attached = true;
			} else
				manager.updateViewLayout(bubble, params);
		} catch (RuntimeException error) {
			disable();
		}
	}

	/**
	 * Converts dp to pixels with the overlay context's density, rounded; for example 10dp at
	 * density 2.75 gives 27.5, which rounds to 28.
	 */
	private int dp(int value) {
		return Math.round(value * overlayContext.getResources().getDisplayMetrics().density);
	}

	private void updateBounds() {
		WindowMetrics metrics = manager.getCurrentWindowMetrics();
		Rect bounds = metrics.getBounds();
		// Insets ignore visibility, so the usable area does not shift when the system bars hide or
		// show.
		Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout());
		int margin = dp(GhostOverlayPolicy.EDGE_GAP_DP);
		left = insets.left + margin;
		top = insets.top + margin;
		right = bounds.width() - insets.right - margin;
		bottom = bounds.height() - insets.bottom - margin;
		if (positionX < 0)
			positionX = Math.max(left, right - dp(GhostOverlayPolicy.FULL_WIDTH_DP));
		if (positionY < 0)
			positionY = top + Math.max(0, (bottom - top - dp(GhostOverlayPolicy.HEIGHT_DP)) / 3);
	}

	private void openApp() {
		// Both the pending count and the radio deadline are read before clearSignal wipes them; if
		// the launch fails, refresh shows the bubble again with no signals.
		boolean radioSignal = noticeCount > 0 && radioSignalUntil > SystemClock.elapsedRealtime();
		clearSignal();
		removeBubble();
		try {
			startActivity(radioSignal ? GhostRadioPushRoute.launchIntent(this) : homeIntent(this));
		} catch (RuntimeException error) {
			refresh();
		}
	}

	/**
	 * Without params no bubble has been built, so there is no width to find the nearest side with.
	 */
	private void fold() {
		if (params == null)
			return;
		dockLeft = GhostOverlayPolicy.onLeft(positionX, left, right, params.width);
		collapsed = true;
		buildBubble();
		refresh();
	}

	private void unfold() {
		collapsed = false;
		buildBubble();
		refresh();
	}

	private TextView edgeControl(String glyph, String description) {
		// The glyph turns cyan while notices are pending and grey otherwise.
		TextView control = new TextView(overlayContext);
		control.setText(glyph);
		control.setTextSize(28f);
		control.setTextColor(noticeCount > 0 ? Color.rgb(36, 218, 246) : Color.rgb(139, 148, 158));
		control.setGravity(Gravity.CENTER);
		control.setContentDescription(description);
		control.setClickable(true);
		control.setFocusable(true);
		control.setFilterTouchesWhenObscured(true);
		return control;
	}

	private void buildBubble() {
		// Any existing window is removed first, and the new bubble is left unattached for refresh
		// to add. Because the rendered flags are updated here, the refresh that follows fold or
		// unfold does not build a second time.
		updateBounds();
		removeBubble();
		renderedCollapsed = collapsed;
		renderedDockLeft = dockLeft;
		renderedAlerted = noticeCount > 0;
		bubble = new FrameLayout(overlayContext);
		bubble.setSaveEnabled(false);
		bubble.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		bubble.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
		bubble.setFilterTouchesWhenObscured(true);
		int bubbleWidth = dp(collapsed ? GhostOverlayPolicy.TAB_WIDTH_DP : GhostOverlayPolicy.FULL_WIDTH_DP);
		params = new WindowManager.LayoutParams(bubbleWidth,
				dp(collapsed ? GhostOverlayPolicy.TAB_HEIGHT_DP : GhostOverlayPolicy.HEIGHT_DP),
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_SECURE, PixelFormat.TRANSLUCENT);
		// Top-left gravity makes params.x and params.y absolute offsets, which matches the bounds
		// math.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setTitle("Ghost Chat");
		params.alpha = 1f;
		// Each rebuild snaps X to the docked edge, or to the right edge when the bubble is docked
		// right.
		positionX = dockLeft ? left : Math.max(left, right - bubbleWidth);

		// When collapsed, the whole tab is one target that unfolds on tap and can still be
		// dragged.
		if (collapsed) {
			FrameLayout folded = new FrameLayout(overlayContext);
			folded.setClickable(true);
			folded.setFocusable(true);
			folded.setContentDescription(noticeCount > 0
					? "Ghost Chat recolhido, há avisos. Toque para expandir."
					: "Ghost Chat recolhido. Toque para expandir.");
			folded.setFilterTouchesWhenObscured(true);
			folded.setOnClickListener(view -> unfold());
			folded.setOnTouchListener(this::touch);
			TextView edge = edgeControl(dockLeft ? "›" : "‹", "");
			// The glyph is decorative; screen readers use the description on the folded container
			// instead.
			edge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			edge.setClickable(false);
			edge.setFocusable(false);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.rgb(10, 13, 17));
			background.setCornerRadius(dp(10));
			background.setStroke(dp(1), noticeCount > 0 ? Color.rgb(20, 202, 238)
					: Color.rgb(55, 62, 70));
			edge.setBackground(background);
			folded.addView(edge, new FrameLayout.LayoutParams(dp(18), dp(48),
					(dockLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
			bubble.addView(folded, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return;
		}

		// When expanded, the icon sits on the docked side and opens the app, while the fold button
		// sits on the opposite side.
		ImageView ghost = new ImageView(overlayContext);
		ghost.setImageResource(noticeCount > 0 ? R.drawable.ghost_floating_on : R.drawable.ghost_floating_off);
		ghost.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ghost.setPadding(dp(2), dp(2), dp(2), dp(2));
		ghost.setContentDescription(noticeCount > 0
				? "Ghost Chat, há avisos. Toque para abrir ou arraste."
				: "Ghost Chat sem avisos. Toque para abrir ou arraste.");
		ghost.setClickable(true);
		ghost.setFocusable(true);
		ghost.setFilterTouchesWhenObscured(true);
		ghost.setOnClickListener(view -> openApp());
		ghost.setOnTouchListener(this::touch);
		FrameLayout.LayoutParams ghostParams = new FrameLayout.LayoutParams(dp(GhostOverlayPolicy.ICON_DP),
				dp(GhostOverlayPolicy.ICON_DP), (dockLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
		bubble.addView(ghost, ghostParams);

		TextView foldButton = edgeControl(dockLeft ? "‹" : "›", "Recolher fantasminha na lateral");
		foldButton.setTextSize(24f);
		foldButton.setOnClickListener(view -> fold());
		FrameLayout.LayoutParams foldParams = new FrameLayout.LayoutParams(dp(GhostOverlayPolicy.CONTROL_DP),
				dp(GhostOverlayPolicy.HEIGHT_DP), (dockLeft ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
		bubble.addView(foldButton, foldParams);

		// The badge is created hidden, and refresh sets its text and visibility after each build.
		dot = new TextView(overlayContext);
		GradientDrawable oval = new GradientDrawable();
		oval.setShape(GradientDrawable.OVAL);
		oval.setColor(Color.rgb(32, 213, 240));
		dot.setBackground(oval);
		dot.setTextColor(Color.rgb(2, 7, 10));
		dot.setGravity(Gravity.CENTER);
		dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(10));
		dot.setTypeface(null, Typeface.BOLD);
		dot.setContentDescription("Avisos temporários");
		FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(22), dp(18),
				Gravity.TOP | Gravity.LEFT);
		dotParams.topMargin = dp(2);
		dotParams.leftMargin = dp(dockLeft ? 52 : 96);
		bubble.addView(dot, dotParams);
		dot.setVisibility(View.GONE);
	}

	private boolean touch(View view, MotionEvent event) {
		// Ignore touches that pass through fully or partially obscuring windows.
		if ((event.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED
				| MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0)
			return true;
		// Every event is consumed, so a tap is delivered through performClick on release when no
		// drag took place.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				downPositionX = positionX;
				downPositionY = positionY;
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;
				// Dragging starts once the total movement exceeds the touch slop, and it stays on
				// until the next press.
				if (Math.hypot(deltaX, deltaY) > ViewConfiguration.get(overlayContext).getScaledTouchSlop())
					dragging = true;
				if (dragging && attached) {
					updateBounds();
					// The position comes from the position at press time plus the total delta, so
					// rounding does not build up over many move events.
					params.x = positionX = GhostOverlayPolicy.clamp(downPositionX + Math.round(deltaX), left,
							right - params.width);
					params.y = positionY = GhostOverlayPolicy.clamp(downPositionY + Math.round(deltaY), top,
							bottom - params.height);
					try {
						manager.updateViewLayout(bubble, params);
					} catch (RuntimeException error) {
						disable();
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// After a drag the bubble records its nearer side and snaps to that edge; if
					// the side changed, refresh rebuilds the views for it.
					dockLeft = GhostOverlayPolicy.onLeft(positionX, left, right, params.width);
					positionX = GhostOverlayPolicy.edge(positionX, left, right, params.width);
					refresh();
				} else
					view.performClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	/**
	 * The bubble can be removed when nothing is attached; the method then only clears the fields.
	 * Immediate removal lets buildBubble add a new window right afterwards.
	 */
	private void removeBubble() {
		if (bubble != null)
			bubble.animate().cancel();
		if (attached && bubble != null && manager != null)
			try { manager.removeViewImmediate(bubble); } catch (RuntimeException ignored) { }
		attached = false;
		bubble = null;
		params = null;
		dot = null;
	}

	private void disable() {
		// started is cleared first so any refresh reached during teardown returns at once; the
		// persisted flags are turned off before the service stops.
		started = false;
		clearSignal();
		handler.removeCallbacksAndMessages(null);
		removeBubble();
		try { state.set(false, false); } catch (RuntimeException ignored) { }
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Sizes and bounds depend on density and orientation, so the window is dropped and rebuilt
		// from new metrics.
		removeBubble();
		refresh();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// After the task is removed the main UI counts as hidden, so the bubble may show again.
		mainVisible = false;
		clearSignal();
		refresh();
		super.onTaskRemoved(rootIntent);
	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen on and screen off clear the signals, while user-present keeps them; every
			// broadcast then triggers refresh.
			if (intent == null || !Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
				clearSignal();
			refresh();
		}
	};

	@Override
	public void onDestroy() {
		// Mirrors disable without changing the persisted flags, so a stop by the system leaves the
		// stored enabled state as it was.
		started = false;
		clearSignal();
		handler.removeCallbacksAndMessages(null);
		removeBubble();
		if (registered)
			try { unregisterReceiver(screenReceiver); } catch (RuntimeException ignored) { }
		registered = false;
		if (instance == this)
			instance = null;
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
