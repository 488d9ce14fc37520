/*
 * Defines the per-game settings table and the object that loads, normalizes, saves and exports one
 * game's settings. Each entry of ALL describes a flag, choice or number, and the type of its
 * initial value decides how Setting.normalize coerces stored or edited values. from() builds an
 * instance from the flat map of the shared "games" preferences, where every key starts with the
 * game id; load() adds one-time migrations on top, save() writes the same keys back, and apply()
 * copies everything onto a launch Intent, including the JSON object built by json(). A custom
 * driver folder must pass driverLibrary() and validateDriverMetadata() before its path goes into
 * the Intent.
 */
package io.github.garreria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class GameSettings {
    /**
     * Group labels; every entry of ALL names its group with one of these exact strings.
     */
    static final String[] GROUPS = {"Display", "Performance", "Controls", "Button mapping", "Motion", "Audio", "System", "Advanced"};
    /**
     * The settings table, in display and serialization order. Each key is used twice: as the
     * preference suffix id + ".advanced." + key and as the key in json(). A Java literal picks the
     * number kind. For example, speed_limit passes 100, which is boxed as Integer, so stored
     * values are rounded to whole numbers. deadzone passes 0.15f, which is boxed as Float, so
     * fractions are kept.
     */
    static final Setting[] ALL = {
        flag("Display", "dual_display", "Bottom screen on second display", false,
             "Top screen on this display, bottom screen on a connected presentation display. "
             + "Disconnecting restores the selected layout. Swap screens reverses the routing."),
        choice("Display", "layout", "Screen layout", "stacked",
               "stacked|side_by_side|large_top|top_only|bottom_only",
               "Choose how the two screens share the display."),
        flag("Display", "swap_screens", "Swap top and bottom screens", false,
             "Exchange their positions in the selected layout."),
        flag("Display", "external_stretch", "Fill second display", false,
             "Fill the physical second display independently of the main display. Can change the picture proportions."),
        choice("Display", "orientation", "Display orientation", "landscape", "auto|landscape|portrait",
               "Automatic follows device rotation. Landscape and Portrait follow the sensor within the selected orientation."),
        choice("Display", "filter", "Picture filter", "smooth", "smooth|sharp|pixels", "How the screens look when scaled."),
        number("Display", "top_width", "Top screen shape", 400f, 320f, 800f,
               "Original 5:3, 16:9 or 21:9. Wide shapes stretch the picture unless the game has a matching widescreen code."),
        flag("Display", "stretch", "Fill the available screen area", false,
             "Changes the picture's proportions to fill its area."),
        flag("Display", "integer_scale", "Whole-pixel scaling", false, "Use whole scaling steps where the layout allows."),
        flag("Display", "show_fps", "Show FPS", false, "Updates the in-game status overlay once a second."),
        flag("Display", "show_clock", "Show clock", true, "Show the device's local time during play."),
        flag("Display", "show_battery", "Show battery level", false,
             "Show battery percentage and charging status in the game HUD."),
        flag("Display", "device_hud", "Device HUD", false,
             "ExaltDS: the time, battery and network in a thin bar on the bottom screen of a second "
             + "display (top right on one screen). On a bottom screen taller than 4:3, the game's "
             + "picture moves down to make room for the bar."),
        choice("Display", "stereo", "Stereoscopic 3D", "off",
               "off|anaglyph|side_by_side|half_side_by_side|interlaced",
               "Requires a game that draws both eyes. Anaglyph uses red/cyan glasses."),
        number("Display", "slider_3d", "3D depth", 0f, 0f, 1f,
               "The emulated console's 3D slider; leave at zero for a flat picture."),
        flag("Display", "stereo_swap", "Swap 3D eyes", false, "Exchange left and right eye images."),
        number("Performance", "speed_limit", "Game speed limit (%)", 100, 0f, 400f,
               "100% runs at the game's intended speed. Higher values allow faster emulation; 0 removes the limit. Actual speed depends on the device and game."),
        number("Performance", "fast_forward_speed", "Fast-forward speed (hold button, %)", 150, 0f, 400f,
               "Hold your mapped Fast-forward button for this speed. Release it to restore the normal speed setting. 0 is unlimited."),
        number("Performance", "frame_cap", "Frame rate cap", 60, 0f, 240f,
               "Limits pictures presented per second. Zero is unlimited. This does not speed up the game's clock."),
        flag("Performance", "vsync_pacing", "Pace to display refresh (vsync)", true,
             "At normal speed and the 60 FPS cap, present on each display refresh for even frame times; "
             + "fast-forward still presents freely. Turn off for the 0.1.8 mailbox behavior. Takes effect immediately."),
        flag("Performance", "request_wait_idle", "Service requests wait for the reply even when idle", false,
             "Off: a request to a system service is answered at once when no other game thread could run, "
             + "so the core no longer waits on the GPU for every request. On brings back the old wait, to "
             + "compare. Requires restart."),
        flag("Performance", "short_vsync_queue", "Vsync: show frames sooner", false,
             "With vsync pacing, keep fewer finished frames queued for the display. On a custom Turnip "
             + "driver the picture shows about 17 ms sooner; the system driver gains nothing and stutters "
             + "slightly more. Takes effect immediately."),
        flag("Performance", "interpolate", "Frame interpolation", false,
             "Draws a picture in between for games that run at 30 fps, so motion looks like 60 at normal "
             + "game speed. Use a Turnip driver: on the stock driver games can slow down. Adds a little input "
             + "delay. Needs hardware rendering; off while GPU readback is forced or the top screen is on the "
             + "second display. May show artifacts. Turning this on turns off Frame generation."),
        flag("Performance", "frame_generation", "Frame generation (Lossless Scaling)", false,
             "Experimental. Shows pictures made between the game's own, so a 30 fps game looks much smoother. "
             + "Needs a Turnip driver and your own copy of Lossless Scaling, a paid app that is not included: "
             + "import its Lossless.dll below. Adds input delay, and text and menus can smear. Top screen only. "
             + "Turning this on turns off Frame interpolation."),
        number("Performance", "frame_generation_multiplier", "Pictures per game picture", 4, 2f, 4f,
               "4× runs the panel at 120 Hz. If Android holds the screen at 60 Hz, 4× switches itself to 2×, "
               + "which stays at 60 Hz."),
        number("Performance", "frame_generation_flow", "Motion search size", 100, 25f, 100f,
               "Smaller costs the GPU less and follows motion less closely."),
        flag("Performance", "warm_before_start", "Finish shader warm-up before the game starts", false,
             "Hold the game's first frame (up to 30 s) until the remembered vertex programs and GPU pipelines "
             + "are ready, so the intro and first battle don't stutter. The game starts later. Needs the two "
             + "warm-up switches. Requires restart."),
        flag("Performance", "warm_vertex_programs", "Warm up vertex programs at launch", true,
             "Remember the CPU vertex programs this game used and compile them in the background when it starts, "
             + "so attacks and cutscenes seen before don't stutter. Turn off only to compare. Requires restart."),
        flag("Performance", "warm_pipelines", "Warm up GPU pipelines at launch", true,
             "Remember the GPU pipelines this game used and create them in the background when it starts. "
             + "Turn off only to compare. Requires restart."),
        flag("Performance", "custom_driver", "Use selected custom Vulkan driver", false,
             "Requires an imported ARM64 Android Vulkan driver and packaged native driver support. Restart after changing. Driver compatibility depends on your GPU."),
        choice("Controls", "button_mapping", "Face button layout", "nintendo", "nintendo|xbox",
               "Choose Nintendo positions or Xbox button labels."),
        choice("Controls", "left_stick", "Left stick", "circle_pad", "circle_pad|dpad",
               "Map the physical left stick to the Circle Pad or D-pad."),
        choice("Controls", "right_stick", "Right stick", "c_stick", "c_stick|cursor",
               "Use the C-stick or move a cursor on the bottom screen."),
        number("Controls", "deadzone", "Stick dead zone", 0.15f, 0f, 0.9f,
               "Ignore small stick movement around the center."),
        number("Controls", "cursor_speed", "Touch cursor speed", 1f, 0.1f, 5f, "Speed of the right-stick touch cursor."),
        flag("Controls", "latch_short_presses", "Never miss a quick tap", true,
             "A button or touch pressed and released within one frame still reaches the game for that frame. "
             + "Turn off only to compare. Requires restart."),
        flag("Controls", "touch_controls", "Show touch controls", false,
             "On-screen buttons and sticks. The unoccupied game surface still accepts bottom-screen touches."),
        flag("Controls", "touch_auto_hide", "Hide touch controls with a gamepad", true,
             "Automatically hide on-screen buttons and sticks while an Android gamepad or joystick is connected."),
        flag("Controls", "show_pause_button", "Show pause button", false,
             "An on-screen Pause button in the top-right corner. Back or the controller's menu button pauses either way."),
        flag("Motion", "motion_enabled", "Use device motion", true,
             "Use the handheld's accelerometer and gyroscope when available. Hold still briefly after resuming."),
        number("Motion", "gyro_sensitivity", "Gyroscope sensitivity", 1f, 0f, 5f,
               "Scales rotation input; does not change gravity."),
        flag("Motion", "gyro_invert_x", "Invert gyro pitch", false, "Reverse rotation around the X axis."),
        flag("Motion", "gyro_invert_y", "Invert gyro yaw", false, "Reverse rotation around the Y axis."),
        flag("Motion", "gyro_invert_z", "Invert gyro roll", false, "Reverse rotation around the Z axis."),
        flag("Motion", "stick_motion", "Use right stick for motion", false, "Use the right stick for tilt input."),
        number("Motion", "stick_motion_sensitivity", "Stick motion sensitivity", 1f, 0f, 5f,
               "Scales motion generated by the right stick."),
        flag("Motion", "stick_motion_gate", "Require motion button", true,
             "Hold the selected tilt button to use stick motion. Disable to use stick motion continuously."),
        choice("Motion", "tilt_button", "Stick-motion gate button", "l3", "always|l1|l2|r1|r2|l3|r3",
               "Used when Require motion button is enabled. A controller action bound to Motion gate can also activate it."),
        flag("Motion", "reverse_tilt_x", "Invert stick-motion horizontal tilt", false,
             "Reverse horizontal tilt from the right stick, independently of device gyroscope axes."),
        flag("Motion", "reverse_tilt_y", "Invert stick-motion vertical tilt", false,
             "Reverse vertical tilt from the right stick, independently of device gyroscope axes."),
        flag("Audio", "mute", "Mute game audio", false, "Silence audio without changing the saved volume."),
        number("Audio", "volume", "Game volume", 1f, 0f, 1f, "Volume within the device's media volume."),
        flag("Audio", "audio_queue_managed", "Keep sound in step with the picture", true,
             "Hold about 125 ms of sound, adjust playback a fraction of a percent to stay there, and stretch "
             + "the sound instead of cutting out when the game falls behind. Off restores the 0.2.0 queue, "
             + "which drifts up to 250 ms behind. Requires restart."),
        flag("Audio", "low_latency_audio", "Low-latency sound output", false,
             "Ask Android for its fast audio path, which plays sound sooner after the game makes it. On the "
             + "AYN Thor a system equalizer blocks that path, so this changes nothing there. Requires restart."),
        number("System", "region", "Console region", -1, -1f, 6f, "Automatic uses the game's own region."),
        number("System", "language", "Console language", 1, 0f, 11f,
               "Games only provide languages included in their release."),
        flag("System", "new_3ds", "Emulate New Nintendo 3DS", false,
             "Changes the emulated console model and extra controls. Requires a restart."),
        flag("System", "bonus_box", "Unlock bonus box content", true,
             "Fire Emblem Awakening: every SpotPass bonus team, item, map and Double Duel challenger in "
             + "Wireless > Bonus Box, as if delivered. A save keeps what it received. Requires a restart."),
        flag("Advanced", "hardware_renderer", "Hardware 3D renderer", true,
             "Use GPU rendering. Disable for the upstream software 3D renderer. Vulkan still presents the screens; HD textures, resolution scaling and interpolation require hardware rendering."),
        flag("Advanced", "aot", "Use compiled native game code", true,
             "Recommended. Turn off to use the interpreter for troubleshooting; it can be considerably slower."),
        flag("Advanced", "skip_idle_loops", "Skip idle loops", true, "Upstream optimization for loops waiting for an event."),
        choice("Advanced", "shader_mode", "Vertex shader processing", "auto", "auto|gpu|cpu",
               "Automatic uses the upstream supported path. GPU runs vertex shaders on the GPU; CPU processes vertices on the CPU. Primarily affects the hardware 3D renderer. Requires restart."),
        flag("Advanced", "safe_gpu_shaders", "Guard GPU vertex shaders on the system driver", true,
             "The stock Qualcomm driver crashes with GPU vertex shaders, so they fall back to Auto unless a "
             + "custom driver is used. Turn off only to test. Requires restart."),
        choice("Advanced", "shader_execution", "GPU vertex shader execution", "compiled", "compiled|interpreted",
               "Choose translated GPU vertex shaders or the GPU shader interpreter. This is separate from CPU shader compilation and compiled native game code. Requires restart."),
        flag("Advanced", "cpu_shader_jit", "Compile CPU vertex shaders", true,
             "Use the CPU vertex shader compiler instead of its interpreter when the CPU vertex path is active. Does not change GPU shader execution or compiled native game code. Requires restart."),
        choice("Advanced", "shader_compilation", "Specialized shader compilation", "async", "async|wait",
               "Asynchronous compilation uses the upstream fallback while specialized GPU pipelines compile. Wait blocks until a specialized pipeline is ready and can cause stutter. Requires restart."),
        flag("Advanced", "generic_shaders", "Use generic shaders", false,
             "Use upstream generic GPU shaders instead of specialized pipelines. A compatibility option for the hardware 3D renderer; may reduce performance. Requires restart."),
        flag("Advanced", "shade_ahead", "Shade draws on other threads", true,
             "Shade upcoming draws on other CPU cores ahead of the one drawing (CPU vertex path). "
             + "Turn off only to compare. Requires restart."),
        flag("Advanced", "depth_blits", "Use supported depth blits", true,
             "Allow the hardware renderer's depth blit path only when supported by the GPU. Disabling it uses the upstream fallback. Requires restart."),
        flag("Advanced", "float_depth", "Prefer floating-point depth", false,
             "Prefer the upstream floating-point depth format, with supported-format fallback. A hardware-renderer compatibility option. Requires restart."),
        flag("Advanced", "static_blend", "Use static blend state", false,
             "Disable the upstream dynamic blend optimization and use static pipeline blend state for driver troubleshooting. May increase pipeline compilation. Requires restart."),
        flag("Advanced", "fast_texture_decode", "Fast texture decoding", true,
             "Decode compressed textures block by block and skip HD-pack lookups that cannot match. "
             + "Turn off only to compare. Requires restart."),
        flag("Advanced", "async_pack_lookup", "HD textures: look up pictures in the background", true,
             "Match new textures against the HD pack on a background thread; an HD picture may appear a "
             + "frame later. Turn off only to compare. Requires restart."),
        flag("Advanced", "pooled_uploads", "HD textures: pooled upload memory", true,
             "Reuse GPU memory for HD texture pictures instead of allocating it per picture. Reduces hitches "
             + "when a battle starts. Turn off only to compare. Requires restart."),
        flag("Advanced", "upload_size_budget", "HD textures: limit upload size per frame", true,
             "Upload at most a frame's budget of HD picture data; the original texture shows for a frame or "
             + "two meanwhile. Turn off only to compare. Requires restart."),
        flag("Advanced", "threaded_picture_copy", "HD textures: copy pictures in the background", true,
             "Copy HD pictures into upload memory on background threads instead of the emulation thread. "
             + "Turn off only to compare. Requires restart."),
        flag("Advanced", "gpu_readback", "GPU screen readback", false,
             "Troubleshooting: copy the GPU screens back before presenting instead of sharing GPU images. Can reduce performance."),
        flag("Advanced", "turnip_sysmem", "Turnip: render in system memory", false,
             "Custom Mesa/Turnip drivers only (TU_DEBUG=sysmem). Testing option for a black block in a "
             + "screen corner; may cost performance. Requires restart."),
    };
    /**
     * The only allowed right-hand sides of a controller binding; from() drops any saved binding
     * whose target is not listed here.
     */
    static final String[] BINDING_TARGETS = {"fast_forward", "a", "b", "x", "y", "l", "r", "zl", "zr", "start", "select", "up", "down", "left", "right", "none", "motion_gate"};

    /**
     * One setting's metadata. Nothing in it changes after construction, so ALL can be shared by
     * every GameSettings instance.
     */
    static final class Setting {
        final String group, key, label, help;
        final Object initial;
        final float min, max;
        final String[] choices;
        /**
         * For a choice, choices is the '|' list split into entries. "auto|gpu|cpu" becomes three
         * entries. Flags and numbers pass null and keep it.
         */
        Setting(String group, String key, String label, Object initial, float min, float max, String choices, String help) {
            this.group = group; this.key = key; this.label = label; this.initial = initial;
            this.min = min; this.max = max; this.choices = choices == null ? null : choices.split("\\|"); this.help = help;
        }
        /**
         * Coerces any value, including null, to a legal value of this setting's kind, falling back
         * to initial. Both from() and save() run values through here, as does json(), so a wrong
         * type put into the map never reaches storage or the launch JSON.
         */
        Object normalize(Object value) {
            if (initial instanceof Boolean) return value instanceof Boolean ? value : initial;
            // Choice matching is exact and case-sensitive. For layout, "Stacked" is not in the
            // list and becomes "stacked".
            if (initial instanceof String) return value instanceof String && Arrays.asList(choices).contains(value) ? value : initial;
            if (!(value instanceof Number)) return initial;
            double number = ((Number) value).doubleValue();
            // NaN and the infinities return the default rather than clamping to a bound.
            if (!Double.isFinite(number)) return initial;
            // Clamps into [min, max]. deadzone given 2 becomes 0.9, and region given -5 becomes
            // -1.
            number = Math.max(min, Math.min(max, number));
            // The (Object) cast keeps the two branches from being promoted to a common float type,
            // which would turn Integer settings into Float. For speed_limit, 150.6 rounds to 151
            // and stays an Integer.
            return initial instanceof Integer ? (Object) (int) Math.round(number) : (float) number;
        }
    }

    /**
     * min and max are set to 0 and 1 but normalize never reads them for Boolean settings.
     */
    private static Setting flag(String group, String key, String label, boolean initial, String help) {
        return new Setting(group, key, label, initial, 0f, 1f, null, help);
    }
    private static Setting choice(String group, String key, String label, String initial, String choices, String help) {
        return new Setting(group, key, label, initial, 0f, 0f, choices, help);
    }
    /**
     * initial is Object so the caller's literal, Integer or Float, chooses rounding or fractional
     * storage.
     */
    private static Setting number(String group, String key, String label, Object initial, float min, float max, String help) {
        return new Setting(group, key, label, initial, min, max, null, help);
    }

    /**
     * Always 16 hex digits, enforced by from(), and prefixed to every preference key of this game.
     */
    final String id;
    String name;
    /**
     * Kept in 1..4 by from(); save() writes it without clamping again.
     */
    int resolution;
    /**
     * Defaults to true when nothing boolean has been saved.
     */
    boolean textures;
    // Folder name of the imported Vulkan driver used when the "custom_driver"
    // setting is on. Empty means no driver chosen yet.
    String driver = "";
    /**
     * Holds one entry per ALL key after from(), even when nothing was saved, so flag() and
     * number() find every key.
     */
    final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Maps a decimal string of at most four digits, worth no more than 1024, to a BINDING_TARGETS
     * entry. Each key appears once, so a later saved entry with the same key replaces an earlier
     * one.
     */
    final Map<String, String> controllerBindings = new LinkedHashMap<>();
    /**
     * At most 32 strings, each 1 to 120 characters long, kept in insertion order.
     */
    final Set<String> enhancements = new LinkedHashSet<>();

    /**
     * Instances come only from from() and copy(), which validate or reuse the id.
     */
    private GameSettings(String id) { this.id = id; }

    /**
     * all is the full map of the preference file. Missing or wrongly typed entries fall back to
     * defaults instead of failing. Only the id check throws.
     */
    static GameSettings from(Map<String, ?> all, String id) {
        if (id == null || !id.matches("[0-9A-Fa-f]{16}")) throw new IllegalArgumentException("Invalid game ID");
        GameSettings settings = new GameSettings(id);
        // A missing or non-string name becomes "", which keeps name non-null for save()'s trim().
        settings.name = all.get(id + ".name") instanceof String ? (String) all.get(id + ".name") : "";
        Object driverValue = all.get(id + ".driver");
        if (driverValue instanceof String) {
            String value = (String) driverValue;
            // The driver is kept only when it is exactly 36 characters of hex digits and hyphens.
            // Any other value leaves driver empty, and apply() then rejects custom_driver.
            if (value.matches("[0-9a-fA-F-]{36}")) settings.driver = value;
        }
        Object resolution = all.get(id + ".resolution");
        // A saved 7 becomes 4, 0 becomes 1, and a non-Integer value gives 1.
        settings.resolution = resolution instanceof Integer ? Math.max(1, Math.min(4, (Integer) resolution)) : 1;
        Object textures = all.get(id + ".textures");
        // Only a stored false turns textures off; a missing or non-boolean value counts as true.
        settings.textures = !(textures instanceof Boolean) || (Boolean) textures;
        for (Setting setting : ALL) {
            // A missing preference yields null, which normalize turns into the setting's initial
            // value.
            settings.values.put(setting.key, setting.normalize(all.get(id + ".advanced." + setting.key)));
        }
        Object enhancements = all.get(id + ".advanced.enhancements");
        // The set comes from a string-set preference with no fixed order, so when more than 32
        // valid entries exist, which ones are kept follows the set's iteration order.
        if (enhancements instanceof Set<?>) for (Object value : (Set<?>) enhancements) if (value instanceof String) {
            String enhancement = (String) value;
            if (!enhancement.isEmpty() && enhancement.length() <= 120 && settings.enhancements.size() < 32) settings.enhancements.add(enhancement);
        }
        Object bindings = all.get(id + ".advanced.controller_bindings");
        if (bindings instanceof Set<?>) for (Object value : (Set<?>) bindings) if (value instanceof String) {
            // The split limit of 2 keeps any later '=' in the target: "12=a=b" gives "12" and
            // "a=b". That target is not in BINDING_TARGETS, so the entry is dropped.
            String[] parts = ((String) value).split("=", 2);
            // The four-digit limit keeps parseInt from overflowing before the 1024 check. "2000"
            // is rejected. "0999" passes, but it is stored under the key "0999", not "999".
            if (parts.length == 2 && parts[0].matches("[0-9]{1,4}") && Integer.parseInt(parts[0]) <= 1024
                && Arrays.asList(BINDING_TARGETS).contains(parts[1])) settings.controllerBindings.put(parts[0], parts[1]);
        }
        return settings;
    }

    static SharedPreferences preferences(Context context) {
        // Every reader and writer in this class goes through this one "games" file, so keys from
        // different games live side by side, separated by their id prefix.
        return context.getSharedPreferences("games", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    // Loads a game's saved settings and, on ExaltDS, applies the one-time
    // second-display and device HUD migrations.
    static GameSettings load(Context context, String id) {
        // The migrations run after from(), so a migration's write overrides the loaded value both
        // in memory and in storage.
        GameSettings settings = GameSettings.from(preferences(context).getAll(), id);
        if (Exalt.is(context)) {
            settings.secondDisplayOnce(context);
            settings.deviceHudOnce(context);
        }
        return settings;
    }

    // Once per game, carries the clock setting over to the device HUD.
    private void deviceHudOnce(Context context) {
        // Marker key. Once it is true, the clock-to-HUD copy never runs again for this game.
        String done = id + ".device_hud_from_clock";
        SharedPreferences preferences = preferences(context);
        if (preferences.getBoolean(done, false)) return;
        // A saved clock choice carries over; one that was never written
        // falls back to the clock setting's default of on.
        boolean clock = flag("show_clock");
        // Also updated in memory, so this load's caller sees the migrated value without reading
        // preferences again.
        values.put("device_hud", clock);
        // commit() writes synchronously, so the value and the marker are stored together before
        // load() returns.
        preferences.edit()
            .putBoolean(id + ".advanced.device_hud", clock)
            .putBoolean(done, true)
            .commit();
    }

    // Turns on "bottom screen on second display" once per game, the first
    // time it loads with a second display connected; afterwards the setting
    // is left to the user.
    private void secondDisplayOnce(Context context) {
        // Marker key that makes this migration run at most once per game.
        String done = id + ".dual_display_auto";
        SharedPreferences preferences = preferences(context);
        // The marker is written only when a second display is present. Loading without one leaves
        // the migration pending for a later load.
        if (preferences.getBoolean(done, false) || !hasSecondDisplay(context)) return;
        // Mirrors the stored value so the returned settings already route the bottom screen to the
        // second display.
        values.put("dual_display", true);
        preferences.edit()
            .putBoolean(id + ".advanced.dual_display", true)
            .putBoolean(done, true)
            .commit();
        // Logged only on the one load where the switch actually happens.
        Log.i("Garreria", "Second display found: bottom screen on second display turned on for " + id);
    }

    // True when a valid presentation display other than the default one is connected.
    static boolean hasSecondDisplay(Context context) {
        // A missing DisplayManager counts as no second display instead of throwing.
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        if (displayManager == null) return false;
        // Only presentation-category displays are considered, and the built-in default display is
        // skipped even if it appears in that list.
        for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY && display.isValid()) return true;
        return false;
    }

    /**
     * The maps and set are new, so adding or removing entries on the copy leaves this instance
     * untouched. The values inside are shared, and they are immutable boxes and strings.
     */
    GameSettings copy() {
        GameSettings copy = new GameSettings(id);
        copy.driver = driver;
        copy.name = name;
        copy.resolution = resolution;
        copy.textures = textures;
        copy.controllerBindings.putAll(controllerBindings);
        copy.values.putAll(values);
        copy.enhancements.addAll(enhancements);
        return copy;
    }

    /**
     * A missing key or a non-Boolean value reads as false.
     */
    boolean flag(String key) { return Boolean.TRUE.equals(values.get(key)); }
    /**
     * Precondition: key must be a number setting present in values, or unboxing throws. Instances
     * built by from() satisfy this for every number key in ALL.
     */
    float number(String key) { return ((Number) values.get(key)).floatValue(); }

    /**
     * Writes the same keys from() reads, so a save followed by from() reproduces these settings
     * after normalization.
     */
    void save(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // name must be non-null; from() and copy() guarantee that.
        editor.putString(id + ".name", name.trim()).putInt(id + ".resolution", resolution).putBoolean(id + ".textures", textures);
        editor.putString(id + ".driver", driver);
        for (Setting setting : ALL) {
            String key = id + ".advanced." + setting.key;
            // Normalized again here, so a bad value put into values is saved as its nearest legal
            // value or its default.
            Object value = setting.normalize(values.get(setting.key));
            // Type dispatch follows normalize's result. Choices are the only String values, so
            // they reach putString.
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else editor.putString(key, (String) value);
        }
        // Written as "key=value", the exact form that from() splits on the first '='.
        Set<String> bindings = new HashSet<>();
        for (Map.Entry<String, String> binding : controllerBindings.entrySet()) bindings.add(binding.getKey() + "=" + binding.getValue());
        editor.putStringSet(id + ".advanced.controller_bindings", bindings);
        editor.putStringSet(id + ".advanced.enhancements", new HashSet<>(enhancements));
        // A failed commit is reported as an exception, so the caller never assumes the settings
        // were stored.
        if (!editor.commit()) throw new IllegalStateException("Could not save game settings");
    }

    static boolean hasTextures(File dataDir, String id) {
        // Texture packs live under data/mods/<id>/textures; a null dataDir means none.
        return dataDir != null && new File(dataDir, "data/mods/" + id + "/textures").isDirectory();
    }

    static boolean hasMovies(File dataDir, String id) {
        // Movie packs count only when their movies.json file exists.
        return dataDir != null && new File(dataDir, "data/mods/" + id + "/movies/movies.json").isFile();
    }

    /**
     * Fills a launch Intent with this game's settings. Throws IllegalStateException when
     * custom_driver is on but no usable driver can be found, so the launch fails early.
     */
    void apply(Intent intent, File dataDir) {
        intent.putExtra("game_id", id);
        intent.putExtra("game_name", name);
        intent.putExtra("resolution", resolution);
        // Packs are flagged only when the user enabled them and at least one texture or movie pack
        // exists on disk.
        intent.putExtra("texture_packs", textures && (hasTextures(dataDir, id) || hasMovies(dataDir, id)));
        // Clears driver extras first, so a reused Intent never carries a driver from an earlier
        // launch when custom_driver is now off or the lookup throws.
        intent.removeExtra("driver_dir");
        intent.removeExtra("driver_name");
        if (flag("custom_driver")) {
            // Drivers sit two levels above dataDir, in a "drivers" folder. For dataDir /a/b/c this
            // is /a/drivers/<driver>. dataDir and both parents must exist as path parts when
            // custom_driver is on.
            File driverDir = new File(new File(dataDir.getParentFile().getParentFile(), "drivers"), driver);
            try {
                // The empty check comes first because new File(parent, "") names the drivers
                // folder itself, which could pass the directory test.
                if (driver.isEmpty() || !driverDir.isDirectory()) throw new IOException(
                    "Choose an imported Vulkan driver in Performance settings first.");
                String libraryName = driverLibrary(driverDir);
                // The canonical path resolves any relative parts before the launched side receives
                // it.
                intent.putExtra("driver_dir", driverDir.getCanonicalPath());
                intent.putExtra("driver_name", libraryName);
            } catch (IOException | JSONException e) {
                // Both read errors and malformed JSON surface as one unchecked error that keeps
                // the underlying message.
                throw new IllegalStateException("Custom Vulkan driver unavailable: " + e.getMessage(), e);
            }
        }
        // Sent last, after the driver checks, so a failed driver check leaves no advanced JSON
        // added by this call.
        intent.putExtra("advanced", json());
    }

    /** Reads the driver folder's meta.json, validates it and returns the
     *  name of the bundled driver library. */
    static String driverLibrary(File dir) throws IOException, JSONException {
        // Failure modes: IOException for a missing, oversized or invalid file, and JSONException
        // for bad JSON or a missing libraryName.
        File meta = new File(dir, "meta.json");
        // The 64 KiB limit is checked before the whole file is read into memory.
        if (!meta.isFile() || meta.length() > 64 * 1024) throw new IOException("Driver meta.json is missing or too large");
        // The file is decoded as UTF-8, whatever the platform default charset is.
        JSONObject driver = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        String library = driver.getString("libraryName");
        // "minApi" wins over "minApiVersion". When both are absent the requirement is 0, which
        // passes on any device.
        int minApi = driver.has("minApi") ? driver.getInt("minApi") : (driver.has("minApiVersion") ? driver.getInt("minApiVersion") : 0);
        // A missing schemaVersion is treated as 1, the only version validateDriverMetadata
        // accepts.
        int schemaVersion = driver.has("schemaVersion") ? driver.getInt("schemaVersion") : 1;
        validateDriverMetadata(library, minApi, schemaVersion, Build.VERSION.SDK_INT);
        // The name was already limited to a basename with no slash, so this check can only find a
        // file directly inside dir.
        if (!new File(dir, library).isFile()) throw new IOException("Driver libraryName must name a bundled .so file");
        return library;
    }

    /**
     * Takes the SDK level as a parameter, so it can be called with any device level. With minApi
     * 30 and sdkInt 29 it throws, and a negative minApi is rejected as well.
     */
    static void validateDriverMetadata(String library, int minApi, int schemaVersion, int sdkInt)
            throws IOException {
        // Only a bare file name ending in ".so" passes. A path such as "lib/x.so" fails because
        // '/' is not allowed.
        if (library == null || !library.matches("[A-Za-z0-9_.-]+\\.so")) throw new IOException(
            "Driver libraryName must be a .so basename using letters, digits, dot, underscore or hyphen");
        if (minApi < 0 || minApi > sdkInt) throw new IOException(
            "Driver requires Android API " + minApi + "; this device uses API " + sdkInt);
        if (schemaVersion != 1) throw new IOException(
            "Unsupported driver metadata schemaVersion " + schemaVersion + "; expected 1");
    }

    // Serializes every setting, the controller bindings and the enhancements
    // as one JSON object for the launch intent.
    String json() {
        // Built by hand. Every key and string value goes through quote(), and numbers and booleans
        // come from normalize, which never yields NaN or infinity.
        StringBuilder json = new StringBuilder("{");
        for (Setting setting : ALL) {
            // A length above 1 means something follows the opening brace, so a comma is needed.
            if (json.length() > 1) json.append(',');
            quote(json, setting.key).append(':');
            Object value = setting.normalize(values.get(setting.key));
            if (value instanceof String) quote(json, (String) value);
            else json.append(value);
        }
        // Binding keys stay strings in JSON, for example "12":"a", and appear in the map's
        // insertion order.
        json.append(",\"controller_bindings\":{");
        boolean first = true;
        for (Map.Entry<String, String> binding : controllerBindings.entrySet()) {
            if (!first) json.append(',');
            first = false;
            quote(json, binding.getKey()).append(':');
            quote(json, binding.getValue());
        }
        // Enhancements form an array in insertion order; an empty set gives [].
        json.append("},\"enhancements\":[");
        first = true;
        for (String enhancement : enhancements) {
            if (!first) json.append(',');
            first = false;
            quote(json, enhancement);
        }
        // The result always has all ALL keys followed by both collections, even when they are
        // empty.
        return json.append("]}").toString();
    }

    private static StringBuilder quote(StringBuilder out, String value) {
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') out.append('\\').append(character);
            else if (character < 0x20 || Character.isSurrogate(character)) out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
            else out.append(character);
        }
        return out.append('"');
    }
}
