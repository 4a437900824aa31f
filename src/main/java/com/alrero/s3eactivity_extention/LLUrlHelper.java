/*
 * Checks whether an http or https URI can be opened, and opens it. Each URI is first offered to a
 * list of processors that may route it to a dedicated app, with a plain ACTION_VIEW intent as the
 * fallback. A lazily created singleton holds the processor array, and both entry points walk it in
 * the same order, so the first processor that claims a URI handles it. The single processor sends
 * Instagram links to the Instagram app.
 */
package com.alrero.s3eactivity_extention;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

class LLUrlHelper {
    private static LLUrlHelper _instance;

    /**
     * openURI calls processUri only after canProcessUri has returned true for the same uri and
     * context.
     */
    private interface IURIProcessor{
        boolean canProcessUri(Uri uri, Context context);
        void processUri(Uri uri, Context context);
    }

    private class InstagramURIProcessor implements IURIProcessor{

        @Override
        public boolean canProcessUri(Uri uri, Context context) {
            boolean bSuccess = false;
            if(uri.getHost().toLowerCase().contains("instagram")){
                Intent instagramIntent = getInstagramIntent(uri);
                // The URI is claimed only if the package-bound intent resolves, so without the app
                // installed the generic fallback is used.
                bSuccess = canStartIntent(context, instagramIntent);
            }
            return bSuccess;
        }

        @Override
        public void processUri(Uri uri, Context context) {

            Intent instagramIntent = getInstagramIntent(uri);
            context.startActivity(instagramIntent);
        }

        private Intent getInstagramIntent(Uri uri){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            List<String> segments = uri.getPathSegments();
            if(segments.contains("p") || segments.contains("_u") || segments.contains("_uid") || segments.contains("_n")){
                intent.setData(uri);
            }else {
                // Treat the last path segment as a user name and open the profile in the app
                String userNameOrId = uri.getLastPathSegment();
                intent.setData(Uri.parse("http://instagram.com/_u/" + userNameOrId));
            }
            // Binding the intent to this package stops browsers or other apps from resolving it.
            intent.setPackage("com.instagram.android");
            return intent;
        }
    }

    static LLUrlHelper getInstance(){
        if(_instance == null) {
            _instance = new LLUrlHelper();
        }
        return _instance;
    }
    private IURIProcessor[] processors;

    LLUrlHelper(){
       processors = new IURIProcessor[] {
               new InstagramURIProcessor()
       };
    }

    private static boolean canStartIntent(Context context, Intent intent){
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which implicit
        // startActivity calls require.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    boolean canOpenURI(Uri uri, Context context){
        // The comparison is exact, so only lower-case http and https pass; any other scheme
        // returns false without consulting the processors.
        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            for(int i = 0; i < processors.length; ++i){
                if(processors[i].canProcessUri(uri, context)) return true;
            }
            return canStartIntent(context, intent);
        }
        return false;
    }

    /**
     * Makes no scheme check of its own and tries the processors in the same order as canOpenURI.
     */
    void openURI(Uri uri, Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        for(int i = 0; i < processors.length; ++i) {
            if (processors[i].canProcessUri(uri, context)){
                processors[i].processUri(uri, context);
                return;
            }
        }
        // startActivity throws ActivityNotFoundException if nothing resolves the intent, which
        // canOpenURI detects in advance.
        context.startActivity(intent);
    }
}
