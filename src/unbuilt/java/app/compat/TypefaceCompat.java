/*
 * Abstract typeface factory whose subclasses create typefaces from font infos and resources,
 * joined by a set of unrelated static helpers. createFromCachedFile and findBestMatch support
 * subclasses. The statics cover index range checks, permission checks, stream copying, Bundle and
 * icon access that depends on the SDK level, small set builders and
 * splitting a File into root and segments. The statics share no state, and the SDK-dependent ones
 * check Build.VERSION.SDK_INT on every call.
 */
package app.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.L_2;

import bundle.BundleHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import result.ResultData;

import support.IconApi28Helper;

public abstract class TypefaceCompat {

    public TypefaceCompat() {
        new ConcurrentHashMap();
    }

    public abstract Typeface createFromFonts(Context context, font.FontInfo[] fonts, int style);

    /**
     * The base version always throws, so only a subclass override can make this usable.
     */
    public Typeface createFromFontInfos(Context context, List list, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public abstract Typeface createFromResources(Context context, resource.FontRequest fontRequest, Resources resources, int flags);

    public Typeface createFromCachedFile(Context context, Resources resources, int resId, String name, int style) {
        // Copies the resource into a temp file and loads the typeface from that path. The finally
        // block deletes the file on every exit, including the null returns. Returns null when no
        // temp file is created, when the copy reports failure, or when creation throws a
        // RuntimeException; other exceptions still propagate after the delete.
        File tempFile = Closeables.createTempFile(context);
        if (tempFile == null) {
            return null;
        }
        try {
            if (Closeables.copyToFile(tempFile, resources, resId)) {
                return Typeface.createFromFile(tempFile.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Bounds are checked before order, so fromIndex -1 throws IndexOutOfBoundsException even when
     * toIndex is smaller. toIndex may equal size, and an empty range with from equal to to is
     * accepted. For example, (5, 3, 10) throws IllegalArgumentException.
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Style bit 0 asks for weight 700 instead of 400, and bit 1 asks for italic. Each font scores
     * 1 for an italic mismatch plus twice its weight distance, and the lowest score wins. For
     * style 3, a 400 italic font scores 600 and a 700 upright font scores 1, so the upright one
     * wins. Ties keep the earlier font, and an empty array returns null.
     */
    public font.FontInfo findBestMatch(font.FontInfo[] fonts, int style) {
        new factory.ValueFactory(9);
        int weight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        font.FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (font.FontInfo font : fonts) {
            int score = (font.italic == italic ? 0 : 1) + (Math.abs(font.weight - weight) * 2);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    public static int checkPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        // Below API 33, POST_NOTIFICATIONS is answered by areNotificationsEnabled on the b field
        // of an L_2 built from the context. It returns 0 for granted and -1 for denied, as
        // PackageManager does. Every other case goes to Context.checkPermission with this
        // process's pid and uid.
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return new L_2(context).b.areNotificationsEnabled() ? 0 : -1;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static final long copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
        // bufferSize must be positive. The loop copies until read returns -1, writing only the
        // bytes actually read each pass. The long total counts correctly past 2 GB. Neither stream
        // is flushed or closed here.
        byte[] buffer = new byte[bufferSize];
        long total = 0L;
        for (int bytesRead = input.read(buffer); bytesRead >= 0; bytesRead = input.read(buffer)) {
            output.write(buffer, 0, bytesRead);
            total += (long) bytesRead;
        }
        return total;
    }

    public static n1.g_2 getElement(n1.g_2 element, n1.h_2 key) {
        // Returns the element itself when x1.h_2.a accepts its key against the given key;
        // otherwise returns null.
        if (!x1.h_2.a(element.getKey(), key)) {
            return null;
        }
        return element;
    }

    public static Object getParcelableCompat(String key, Bundle bundle) {
        // From API 34 the typed lookup is delegated. Below that, the value is read untyped and
        // returned only if it is a ResultData, so a missing key or a value of another type yields
        // null.
        if (Build.VERSION.SDK_INT >= 34) {
            return BundleHelper.getParcelable(key, bundle);
        }
        Class<ResultData> type = ResultData.class;
        Parcelable parcelable = bundle.getParcelable(key);
        return !type.isInstance(parcelable) ? null : parcelable;
    }

    public static int getIconResId(Object icon) {
        // From API 28 the helper reads the value. Below that, the public no-argument method is
        // invoked by reflection, and any of the three reflective failures is logged and turned
        // into 0. The package, type and URI getters below follow the same shape, failing with
        // null, -1 and null.
        if (Build.VERSION.SDK_INT >= 28) {
            return IconApi28Helper.getResId(icon);
        }
        try {
            return ((Integer) icon.getClass().getMethod("getResId", new Class[0]).invoke(icon, new Object[0])).intValue();
        } catch (IllegalAccessException e) {
            Log.e("IconCompat", "Unable to get icon resource", e);
            return 0;
        } catch (InvocationTargetException e6) {
            Log.e("IconCompat", "Unable to get icon resource", e6);
            return 0;
        } catch (NoSuchMethodException e7) {
            Log.e("IconCompat", "Unable to get icon resource", e7);
            return 0;
        }
    }

    public static String getIconPackage(Object icon) {
        if (Build.VERSION.SDK_INT >= 28) {
            return IconApi28Helper.getResPackage(icon);
        }
        try {
            return (String) icon.getClass().getMethod("getResPackage", new Class[0]).invoke(icon, new Object[0]);
        } catch (IllegalAccessException e) {
            Log.e("IconCompat", "Unable to get icon package", e);
            return null;
        } catch (InvocationTargetException e6) {
            Log.e("IconCompat", "Unable to get icon package", e6);
            return null;
        } catch (NoSuchMethodException e7) {
            Log.e("IconCompat", "Unable to get icon package", e7);
            return null;
        }
    }

    public static int getIconType(Object icon) {
        if (Build.VERSION.SDK_INT >= 28) {
            return IconApi28Helper.getType(icon);
        }
        try {
            return ((Integer) icon.getClass().getMethod("getType", new Class[0]).invoke(icon, new Object[0])).intValue();
        } catch (IllegalAccessException e) {
            Log.e("IconCompat", "Unable to get icon type " + icon, e);
            return -1;
        } catch (InvocationTargetException e6) {
            Log.e("IconCompat", "Unable to get icon type " + icon, e6);
            return -1;
        } catch (NoSuchMethodException e7) {
            Log.e("IconCompat", "Unable to get icon type " + icon, e7);
            return -1;
        }
    }

    public static Uri getIconUri(Object icon) {
        if (Build.VERSION.SDK_INT >= 28) {
            return IconApi28Helper.getUri(icon);
        }
        try {
            return (Uri) icon.getClass().getMethod("getUri", new Class[0]).invoke(icon, new Object[0]);
        } catch (IllegalAccessException e) {
            Log.e("IconCompat", "Unable to get icon uri", e);
            return null;
        } catch (InvocationTargetException e6) {
            Log.e("IconCompat", "Unable to get icon uri", e6);
            return null;
        } catch (NoSuchMethodException e7) {
            Log.e("IconCompat", "Unable to get icon uri", e7);
            return null;
        }
    }

    public static <T> List<T> singletonListOf(T t) {
        List<T> list = Collections.singletonList(t);
        return list;
    }

    /**
     * Returns n1.j_2.h in place of the element when x1.h_2.a matches its key; otherwise returns
     * the element unchanged.
     */
    public static n1.i minusKey(n1.g_2 element, n1.h_2 key) {
        return x1.h_2.a(element.getKey(), key) ? n1.j_2.h : element;
    }

    public static n1.i plusContext(n1.g_2 element, n1.i context) {
        return Closeables.combine(element, context);
    }

    public static int roundToInt(float f) {
        // NaN is rejected explicitly because Math.round would quietly return 0 for it. Halves
        // round up, so 2.5f gives 3 and -2.5f gives -2, and infinities clamp to the int range.
        if (Float.isNaN(f)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(f);
    }

    public static <T> Set<T> setOf(T... elements) {
        int length = elements.length;
        // No elements return StatusRunnable.INSTANCE and one element returns
        // Collections.singleton. Larger inputs fill a LinkedHashSet sized by
        // CollectionSizing.capacityFor, which keeps first-seen order and drops duplicates, so (a,
        // b, a) gives [a, b].
        if (length != 0) {
            if (length != 1) {
                LinkedHashSet linkedHashSet = new LinkedHashSet(CollectionSizing.capacityFor(elements.length));
                for (T t : elements) {
                    linkedHashSet.add(t);
                }
                return linkedHashSet;
            }
            Set<T> setSingleton = Collections.singleton(elements[0]);
            return setSingleton;
        }
        return StatusRunnable.INSTANCE;
    }

    public static final u1.a_2 splitPath(File file) {
        String path = file.getPath();
        char c = File.separatorChar;
        // firstSeparator is F1.e_2.k0's result for the separator from index 0. The branches below
        // test it against 0, a positive index and -1 to size the root.
        int firstSeparator = F1.e_2.k0(path, c, 0, false, 4);
        // length of the root prefix (drive, UNC share or leading separator)
        int length;
        // When the path opens with two separators and both later searches succeed, the root runs
        // through shareEnd. If only the first search succeeds, the whole path is the root. If
        // neither does, only the first character is.
        if (firstSeparator == 0) {
            if (path.length() > 1 && path.charAt(1) == c) {
                int serverEnd = F1.e_2.k0(path, c, 2, false, 4);
                if (serverEnd >= 0) {
                    int shareEnd = F1.e_2.k0(path, c, serverEnd + 1, false, 4);
                    if (shareEnd >= 0) {
                        length = shareEnd + 1;
                    } else {
                        length = path.length();
                    }
                } else {
                    length = 1;
                }
            } else {
                length = 1;
            }
        } else if (firstSeparator > 0 && path.charAt(firstSeparator - 1) == ':') {
            length = firstSeparator + 1;
        } else if (firstSeparator == -1 && path.length() > 0 && O1.a_2.y(path.charAt(F1.e_2.h0(path)), ':', false)) {
            length = path.length();
        } else {
            length = 0;
        }
        String root = path.substring(0, length);
        String rest = path.substring(length);
        List segments;
        // An empty remainder uses the shared empty list. Otherwise each piece that F1.e_2.q0
        // yields from rest on the separator becomes its own File, with the list pre-sized by
        // BridgeListener.sizeHint.
        if (rest.length() == 0) {
            segments = EmptyListHolder.INSTANCE;
        } else {
            Iterable parts = F1.e_2.q0(rest, new char[]{c});
            ArrayList arrayList = new ArrayList(BridgeListener.sizeHint(parts));
            for (String part : (Iterable<String>) parts) {
                arrayList.add(new File(part));
            }
            segments = arrayList;
        }
        return new u1.a_2(new File(root), segments);
    }
}
