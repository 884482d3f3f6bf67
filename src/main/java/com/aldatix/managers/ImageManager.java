package com.aldatix.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.baktat.blgstuttgart.R;
import com.aldatix.models.Item;
import com.aldatix.shared.utils.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Item images through Glide: its disk cache keeps every image once loaded, "download images"
 * (start) fills it for all items so the catalogue works offline, and refreshCacheIfNeeded empties
 * it once a week so changed images are fetched again.
 */
public class ImageManager {

    public interface ImageCallback {
        void onFinished();

        void closeDrawer();
    }

    private static final String PLACEHOLDER = "placeholder-300x300.png";
    private static final long CACHE_LIFETIME = 7L * 24 * 60 * 60 * 1000;

    private final Realm realm;
    private final Context context;
    private ImageCallback listener;
    private volatile boolean released;

    private ImageManager(Realm realm, Context context) {
        this.realm = realm;
        this.context = context.getApplicationContext();
    }

    public static ImageManager create(Realm realm, Context context) {
        return new ImageManager(realm, context);
    }

    public void setListener(ImageCallback listener) {
        this.listener = listener;
    }

    public void release() {
        released = true;
        listener = null;
    }

    /** Downloads the image of every item in the background, then tells the listener. */
    public void start() {
        if (listener != null) listener.closeDrawer();
        final List<Object> sources = new ArrayList<>();
        for (Item item : realm.where(Item.class).findAll()) sources.add(source(item.getVisual()));
        new Thread(() -> {
            for (Object source : sources) {
                if (released) return;
                try {
                    Glide.with(context).downloadOnly().load(source).submit().get();
                } catch (Exception ignored) {
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onFinished();
            });
        }).start();
    }

    /** Empties Glide's caches when forced or when the last refresh is older than a week. */
    public static void refreshCacheIfNeeded(final Context context, boolean force, final Runnable completion) {
        long now = System.currentTimeMillis();
        long last = Long.parseLong(AppUtils.getStringPreference("imageCacheRefreshDate", String.valueOf(now)));
        if (!force && now - last < CACHE_LIFETIME) {
            if (last == now) AppUtils.setPreference("imageCacheRefreshDate", String.valueOf(now));
            if (completion != null) completion.run();
            return;
        }
        AppUtils.setPreference("imageCacheRefreshDate", String.valueOf(now));
        Glide.get(context).clearMemory();
        new Thread(() -> {
            Glide.get(context).clearDiskCache();
            if (completion != null) new Handler(Looper.getMainLooper()).post(completion);
        }).start();
    }

    public static void loadImage(ImageView view, String path) {
        Glide.with(view).load(source(path)).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).into(view);
    }

    public static void loadImageFromUrl(Context context, ImageView view, String url) {
        Glide.with(context).load(source(url)).into(view);
    }

    public static void loadCircularImage(Context context, ImageView view, String url) {
        Glide.with(context).load(source(url)).circleCrop().into(view);
    }

    public static void loadBitmap(Context context, CustomTarget<Bitmap> target, String path) {
        Glide.with(context).asBitmap().load(source(path)).into(target);
    }

    /** Full URLs load as they are, other paths relative to the API; the placeholder name is the app's drawable. */
    private static Object source(String path) {
        if (path == null || path.isEmpty()) return null;
        if (path.equals(PLACEHOLDER)) return R.drawable.image_placeholder;
        return path.contains("://") ? path : ConnectionManager.getBaseUrl() + path;
    }
}
