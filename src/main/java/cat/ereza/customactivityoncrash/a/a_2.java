package cat.ereza.customactivityoncrash.a;

import android.app.Activity;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import java.io.Serializable;
import java.lang.reflect.Modifier;

/**
 * Holds the crash handling configuration. A copy of the current configuration can be
 * obtained with {@link a_3#a()}.
 */
public class a_2 extends CaocConfig implements Serializable {

  // background modes
  public static final int a = 0;
  public static final int b = 1;
  public static final int c = 2;

  /**
   * Defaults to b. Neither this class nor the builder checks the value against a, b or c.
   */
  private int d = 1; // background mode
  private boolean e = true; // enabled
  private boolean f = true; // show error details
  private boolean g = true; // show restart button
  private boolean h = false; // log error on restart
  /**
   * Any int is accepted, including zero or negative values; nothing here clamps it.
   */
  private int i = 3000; // minimum time between crashes, in ms

  /**
   * These three fields stay null unless set, so callers of getErrorDrawable, getErrorActivityClass
   * and getRestartActivityClass must handle null.
   */
  private Integer j = null; // error drawable
  private Class<? extends Activity> k = null; // error activity class
  private Class<? extends Activity> l = null; // restart activity class

  /**
   * The class is Serializable and this field is not transient, so the listener is serialized along
   * with the configuration.
   */
  private CustomActivityOnCrash.EventListener m = null; // event listener

  public int getBackgroundMode() {
    return d;
  }

  public void setBackgroundMode(int backgroundMode) {
    this.d = backgroundMode;
  }

  /**
   * Unlike the builder, this setter does no inner-class check.
   */
  public void setEventListener(@Nullable CustomActivityOnCrash.EventListener eventListener) {
    this.m = eventListener;
  }

  public void setErrorActivityClass(@Nullable Class<? extends Activity> errorActivityClass) {
    this.k = errorActivityClass;
  }

  public void setErrorDrawable(@Nullable @DrawableRes Integer errorDrawable) {
    this.j = errorDrawable;
  }

  public void setEnabled(boolean enabled) {
    this.e = enabled;
  }

  public void setMinTimeBetweenCrashesMs(int minTimeBetweenCrashesMs) {
    this.i = minTimeBetweenCrashesMs;
  }

  public void setRestartActivityClass(@Nullable Class<? extends Activity> restartActivityClass) {
    this.l = restartActivityClass;
  }

  public void setShowErrorDetails(boolean showErrorDetails) {
    this.f = showErrorDetails;
  }

  public boolean isEnabled() {
    return e;
  }

  public void setShowRestartButton(boolean showRestartButton) {
    this.g = showRestartButton;
  }

  public boolean isShowErrorDetails() {
    return f;
  }

  public void setLogErrorOnRestart(boolean logErrorOnRestart) {
    this.h = logErrorOnRestart;
  }

  public boolean isShowRestartButton() {
    return g;
  }

  public boolean isLogErrorOnRestart() {
    return h;
  }

  public int getMinTimeBetweenCrashesMs() {
    return i;
  }

  @Nullable
  @DrawableRes
  public Integer getErrorDrawable() {
    return j;
  }

  @Nullable
  public Class<? extends Activity> getErrorActivityClass() {
    return k;
  }

  @Nullable
  public Class<? extends Activity> getRestartActivityClass() {
    return l;
  }

  @Nullable
  public CustomActivityOnCrash.EventListener getEventListener() {
    return m;
  }

  /**
   * Builder for the configuration.
   */
  public static class a_3 {
    private a_2 a;

    /**
     * Creates a builder holding a copy of the current configuration.
     */
    @NonNull
    public static a_3 a() {
      a_3 builder = new a_3();

      CaocConfig defaultConfig = CustomActivityOnCrash.getConfig();

      // Each field is copied into a new instance, so builder calls do not touch the current
      // configuration until c(). A field added to a_2 needs a line here, or the builder falls back
      // to that field's default.
      a_2 config = new a_2();
      config.d = defaultConfig.getBackgroundMode();
      config.e = defaultConfig.isEnabled();
      config.f = defaultConfig.isShowErrorDetails();
      config.g = defaultConfig.isShowRestartButton();
      config.h = defaultConfig.isLogErrorOnRestart();
      config.i = defaultConfig.getMinTimeBetweenCrashesMs();
      config.j = defaultConfig.getErrorDrawable();
      // The Class and listener references are shared with the current configuration, not
      // duplicated.
      config.k = defaultConfig.getErrorActivityClass();
      config.l = defaultConfig.getRestartActivityClass();
      config.m = defaultConfig.getEventListener();

      builder.a = config;
      return builder;
    }

    /**
     * Sets the background mode, one of {@link a_2#a}, {@link a_2#b} or {@link a_2#c}.
     *
     * @param backgroundMode the background mode
     */
    @NonNull
    public a_3 a(int backgroundMode) {
      a.d = backgroundMode;
      return this;
    }

    /**
     * Sets the event listener. It must not be an inner or anonymous class, since it is serialized.
     *
     * @param eventListener the event listener instance
     */
    @NonNull
    public a_3 a(@Nullable CustomActivityOnCrash.EventListener eventListener) {
      // Accepts null, top-level classes (no enclosing class) and static nested classes. Inner,
      // local and anonymous classes are rejected because they usually hold a hidden reference to
      // an outer instance, which would be pulled into serialization.
      if (eventListener == null ||
              eventListener.getClass().getEnclosingClass() == null ||
              Modifier.isStatic(eventListener.getClass().getModifiers())) {
        a.m = eventListener;
      } else {
        throw new IllegalArgumentException("The event listener cannot be an inner or anonymous class, because it will need to be serialized. Change it to a class of its own, or make it a static inner class.");
      }
      return this;
    }

    /**
     * Sets the error activity class.
     *
     * @param errorActivityClass the error activity class
     */
    @NonNull
    public a_3 a(@Nullable Class<? extends Activity> errorActivityClass) {
      a.k = errorActivityClass;
      return this;
    }

    /**
     * Sets the error drawable.
     *
     * @param drawable resource id of the drawable
     */
    @NonNull
    public a_3 a(@Nullable @DrawableRes Integer drawable) {
      a.j = drawable;
      return this;
    }

    /**
     * Enables or disables the crash handling.
     *
     * @param enabled true or false
     */
    @NonNull
    public a_3 a(boolean enabled) {
      a.e = enabled;
      return this;
    }

    /**
     * Sets the minimum time between crashes.
     *
     * @param minTimeBetweenCrashesMs minimum time between crashes, in ms.
     */
    @NonNull
    public a_3 b(int minTimeBetweenCrashesMs) {
      a.i = minTimeBetweenCrashesMs;
      return this;
    }

    /**
     * Sets the restart activity class.
     *
     * @param restartActivityClass the restart activity class
     */
    @NonNull
    public a_3 b(@Nullable Class<? extends Activity> restartActivityClass) {
      a.l = restartActivityClass;
      return this;
    }

    /**
     * Chooses whether to show the error details.
     *
     * @param showErrorDetails true or false
     */
    @NonNull
    public a_3 b(boolean showErrorDetails) {
      a.f = showErrorDetails;
      return this;
    }

    /**
     * Returns the built configuration.
     */
    @NonNull
    public a_2 b() {
      // Returns the builder's own instance, so later builder calls still change it.
      return a;
    }

    /**
     * Chooses whether to show the restart button.
     *
     * @param showRestartButton true or false
     */
    @NonNull
    public a_3 c(boolean showRestartButton) {
      a.g = showRestartButton;
      return this;
    }

    /**
     * Applies the built configuration.
     */
    public void c() {
      // Passes that same instance on, and the builder keeps referring to it afterwards.
      CustomActivityOnCrash.setConfig(a);
    }

    /**
     * Chooses whether to log the error on restart.
     *
     * @param logErrorOnRestart true or false
     */
    @NonNull
    public a_3 d(boolean logErrorOnRestart) {
      a.h = logErrorOnRestart;
      return this;
    }
  }
}
