/*
 * Uses a content provider to launch the SDK when the app starts. When the platform attaches the
 * provider, attachInfo checks that both the authority and the class name end with
 * ".LeapCreatorProvider", and only then hands over to the base class, which calls onCreate.
 * onCreate takes the application from the context and calls LeapCreator.init. The query, insert,
 * update, delete and getType methods serve no data and return null or 0.
 */
package is.leap.android.creator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class LeapCreatorProvider extends ContentProvider {

    static {
        new Companion(null);
    }

    private static final String appComponent = ".LeapCreatorProvider";

    private final boolean isValidProvider(ProviderInfo info) {
        // Both suffix checks must match, and they are case-sensitive because the false argument
        // turns off ignoreCase. A null info fails.
        return info != null && StringsKt.endsWith(info.authority, appComponent, false) && StringsKt.endsWith(info.name, appComponent, false);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(info, "info");
        // Returning without the base call skips the attach step, so onCreate and the SDK launch
        // never happen for a provider that fails the check.
        if (!isValidProvider(info)) return;
        super.attachInfo(context, info);
    }

    @SuppressLint("LongLogTag")
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) return false;
        // The Application, also when the provider is attached with a base context.
        LeapCreator.init((Application) context.getApplicationContext());
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
