/*
 * Answers Flutter method-channel calls by querying the Android MediaStore for files under
 * storage-relative folders and returning the rows to Dart as Gson-encoded FileInfo lists. Each
 * call runs on AppExecutors.background and posts its single reply to the main thread through the
 * ui Handler. Each query method first passes its folder list through setRoot, which prefixes the
 * external storage root in place. It then builds a LIKE clause on the file path, adds either a
 * MIME clause from the two asset JSON files or a size floor, and turns cursor rows into FileInfo
 * objects that are checked against the file on disk. Thumbnail requests go to the shared
 * ThumbnailLoadHelp instead.
 */
package com.cyberia.app.android.filecategory;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import executor.AppExecutors;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * 加载文件
 */
public class FileCategoryPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Loaded from common_files_class.json. The constructor builds all as image, video, audio, doc
     * and other, in that order.
     */
    private final CommMime commMime;
    /**
     * A second CommMime, read from doc_files_class.json. Here only its path list, its docMime
     * subtype lists and the constructor-built docAll are used.
     */
    private final CommMime docMime;

    private final ThumbnailLoadHelp thumbnailLoadHelp;

    /**
     * Category strings stored in FileInfo.fileType and compared by ThumbnailLoadHelp. VIDEO also
     * decides whether a duration is read.
     */
    public static class FileType {
        static final String VIDEO = "video";
        static final String IMG = "image";
        static final String AUDIO = "audio";
        static final String DOC = "doc";
        static final String OTHER = "other";
    }

    /**
     * Subtype strings accepted by buildDocSelectionMime and written by getDocType. OTHER has the
     * same text as FileType.OTHER, so a doc in the other list and an unmatched MIME type both come
     * out as "other".
     */
    public static class DocType {
        static final String WORD = "word";
        static final String PDF = "pdf";
        static final String PPT = "ppt";
        static final String EXCEL = "excel";
        static final String OTHER = "other";
    }

    private static final String TAG ="FileCategoryPlugin";
    /**
     * Returns null when nothing exists at the path. Otherwise it fills the flags, name and size
     * from java.io.File and leaves ModifiedDate, fileType and duration for the caller.
     */
    private static FileInfo getFileInfoFromPath(String fullPathFilename) {
        File file = new File(fullPathFilename);
        if (!file.exists())
            return null;
        FileInfo info = new FileInfo();
        info.canRead = file.canRead();
        info.canWrite = file.canWrite();
        info.isHidden = file.isHidden();
        info.fileName = getNameFromFilepath(fullPathFilename);
        info.IsDir = file.isDirectory();
        info.filePath = fullPathFilename;
        info.fileSize = file.length();
        return info;
    }

    /**
     * Takes the text after the last '/', so "dir/a.pdf" gives "a.pdf". A path with no '/', or one
     * ending in '/', gives an empty name.
     */
    private static String getNameFromFilepath(String filePath) {
        int index = filePath.lastIndexOf('/');
        if (index != -1) {
            return filePath.substring(index + 1);
        }
        return "";
    }

    /**
     * Flutter channel replies must be made on the main thread, and onMethodCall works on a
     * background executor, so every result call is posted through this handler.
     */
    private final   Handler ui=new Handler(Looper.getMainLooper());
    /**
     * The values from file_count to other, plus load_thumbnail, are method names matched in
     * onMethodCall. The remaining keys name arguments read from a call.
     */
    private static final String COUNT = "file_count";
    private static final String PICTURE = "picture";
    private static final String SCAN = "scan";
    private static final String VIDEO = "video";
    private static final String DOC = "doc";
    private static final String AUDIO = "audio";
    private static final String ALL = "all";
    private static final String DOCAS = "docas";
    private static final String OTHER = "other";
    private static final String DOC_TYPE = "doc_Type";
    private static final String PICTURE_MIN_SIZE = "picture_min_size";
    private static final String PICTURE_PATHS = "picture_paths";
    private static final String LOAD_THUMBNAIL = "load_thumbnail";
    private static final String THUMBNAIL_FILE = "thumbnail_file";
    private static final String THUMBNAIL_WIDTH = "thumbnail_width";
    private static final String THUMBNAIL_HEIGHT = "thumbnail_height";
    private static final String CHANNEL_NAME = "com.cyberia.app.android.filecategory";
    private static final String CUSTOM_DOWNLOAD_PATH="custom_download_path";
    private Context context;

    /**
     * Newest first by MediaStore's date_modified column. getFileCount passes no order because it
     * reads one aggregate row.
     */
    private static final String SORT = "date_modified DESC";

    /**
     * Maps docType to a MIME list and joins one equality test per entry with or, e.g.
     * ["a/b","c/d"] gives "(mime_type == 'a/b' or mime_type == 'c/d')". An unknown docType or an
     * empty list returns "". A null docType throws on equals, and onMethodCall turns that into an
     * error reply.
     */
    private String buildDocSelectionMime(String docType) {
        List<String> tList=new ArrayList();
        if(docType.equals(ALL))tList=docMime.docAll;
        if(docType.equals(DocType.WORD))tList=docMime.docMime.word;
        if(docType.equals(DocType.PDF))tList=docMime.docMime.pdf;
        if(docType.equals(DocType.PPT))tList=docMime.docMime.ppt;
        if(docType.equals(DocType.EXCEL))tList=docMime.docMime.excel;
        if(docType.equals(DocType.OTHER))tList=docMime.docMime.other;
        if (tList.isEmpty()) return "";
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("(");
        for (String mimeType : tList) {
            selectionBuilder.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" == ").append("'" + mimeType + "'").append(" or ");
        }
        // Cuts the four characters of the " or " left by the last loop pass.
        String s = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        s += ")";
        return s;
    }

    // type: 0 = all, 1 = other, 2 = doc
    private String buildSelectionMime(int type) {
        // Any type other than 0, 1 or 2 keeps the empty list and returns "". The clause has the
        // same form as the one built by buildDocSelectionMime.
        List<String> tList=new ArrayList();
        if(type==0)tList=commMime.all;
        if(type==1)tList=commMime.other;
        if(type==2)tList=commMime.doc;
        if (tList.isEmpty()) return "";
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("(");
        for (String mimeType : tList) {
            selectionBuilder.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" == ").append("'" + mimeType + "'").append(" or ");
        }
        String s = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        s += ")";
        return s;
    }

    /**
     * Matches each folder as a prefix of the DATA column. Single quotes are doubled so a name like
     * it's stays inside the SQL literal. A single path needs no parentheses, while ["/r/A","/r/B"]
     * gives "(_data like '/r/A%' or _data like '/r/B%')". An empty list leaves only "(", so the
     * substring throws and callers must pass at least one path.
     */
    private String buildSelectionPaths(List<String> list) {
        if (list.size() == 1) {
            return MediaStore.Files.FileColumns.DATA + " like '" + list.get(0).replace("'", "''") + "%'";
        }
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("(");
        for (String path : list) {
            selectionBuilder.append(MediaStore.Files.FileColumns.DATA).append(" like ").append("'" + path.replace("'", "''") + "%'").append(" or ");
        }
        String s = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        s += ")";
        return s;
    }


    /**
     * Drops rows whose file is gone from disk or is a directory. A non-empty t forces the category
     * for every row, and an empty t derives it per row from the MIME type. A null cursor gives an
     * empty list, and the caller closes the cursor.
     */
    private List<FileInfo> convertFileInfos(Cursor cursor,String t) {
        List<FileInfo> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FileInfo ff = getFileInfo(cursor);
                if (ff == null || ff.IsDir) continue;
                if(t.isEmpty()){ff.fileType = getFileType(cursor);}
                else ff.fileType =t;
                // A cursor without a duration column throws here. The exception is swallowed and
                // duration stays 0.
                try {
                    if (ff.fileType.equals(FileType.VIDEO)) ff.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                }catch (Exception ignore){}
                list.add(ff);
            }
        }
        return list;
    }

    /**
     * Checks word, pdf, ppt, excel and other in that order, so a MIME type listed twice takes its
     * first match. A missing column, a null value or no match gives "other".
     */
    private String getDocType(Cursor cursor) {
        String mime_type;
        try {
            mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
        } catch (Exception e) {
            return FileType.OTHER;
        }
        if (docMime.docMime.word.contains(mime_type)) return DocType.WORD;
        if (docMime.docMime.pdf.contains(mime_type)) return DocType.PDF;
        if (docMime.docMime.ppt.contains(mime_type)) return DocType.PPT;
        if (docMime.docMime.excel.contains(mime_type)) return DocType.EXCEL;
        if (docMime.docMime.other.contains(mime_type)) return DocType.OTHER;
        return FileType.OTHER;
    }

    /**
     * Returns null for a null or empty cursor and for any column error. When the path no longer
     * exists, getFileInfoFromPath returns null and the ModifiedDate write throws, which the catch
     * absorbs, so the result stays null. MediaStore stores seconds, so 1000 becomes 1000000
     * milliseconds.
     */
    private FileInfo getFileInfo(Cursor cursor) {
        FileInfo ff = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    ff = getFileInfoFromPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
                    ff.ModifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
                }
            } catch (Exception ignore) {
            }
        }
        return ff;
    }

    /**
     * Queries a media-specific table by folder prefix only, with no MIME filter, and tags every
     * row with t. A positive min adds a floor on the size in bytes, e.g. min 10240 appends " and
     * _size > 10240". setRoot rewrites the caller's list in place.
     */
    private List<FileInfo> getMedia(int min, List<String> paths, Uri uri,String t) {
        setRoot(paths);
        Cursor cursor = context.getContentResolver().query(
                uri, null,
                buildSelectionPaths(paths) + (min > 0 ? (" and " + MediaStore.MediaColumns.SIZE + " > " + min) : ""),
                null, SORT
        );
        List<FileInfo> fileInfos = convertFileInfos(cursor,t);
        if (cursor != null) cursor.close();
        return fileInfos;
    }


    /**
     * Checks image, video, audio and doc in that order. Anything else, including a MIME type from
     * commMime.other, comes out as "other".
     */
    private String getFileType(Cursor cursor) {
        String mime_type;
        try {
            mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
        } catch ( Exception e) {
            return FileType.OTHER;
        }
        if (commMime.image.contains(mime_type)) return FileType.IMG;
        if (commMime.video.contains(mime_type)) return FileType.VIDEO;
        if (commMime.audio.contains(mime_type)) return FileType.AUDIO;
        if (commMime.doc.contains(mime_type)) return FileType.DOC;
        return FileType.OTHER;
    }

    /**
     * Joins the lines with no separator, which keeps the JSON valid. A missing asset is only
     * printed, so "" is returned. Gson then yields null, and the constructor's list building
     * throws.
     */
    private String readMime(String fileName, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager asset = context.getAssets();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(asset.open(fileName)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    private   Gson gson;
    private   String rootPath;

    /**
     * Registers on the channel, then loads both assets. Each list read below must be present in
     * the JSON or addAll throws. Any all or docAll in the JSON is replaced by the concatenations
     * built here.
     */
    public FileCategoryPlugin(Context context, BinaryMessenger messenger) {
        gson=new Gson();
        this.context = context;
        thumbnailLoadHelp = ThumbnailLoadHelp.getInstance();
        MethodChannel methodChannel = new MethodChannel(messenger, CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this);
        commMime = gson.fromJson(readMime("common_files_class.json", context), CommMime.class);
        commMime.all = new ArrayList<>();
        commMime.all.addAll(commMime.image);
        commMime.all.addAll(commMime.video);
        commMime.all.addAll(commMime.audio);
        commMime.all.addAll(commMime.doc);
        commMime.all.addAll(commMime.other);
        docMime = gson.fromJson(readMime("doc_files_class.json", context), CommMime.class);
        docMime.docAll = new ArrayList<>();
        docMime.docAll.addAll(docMime.docMime.word);
        docMime.docAll.addAll(docMime.docMime.pdf);
        docMime.docAll.addAll(docMime.docMime.ppt);
        docMime.docAll.addAll(docMime.docMime.excel);
        docMime.docAll.addAll(docMime.docMime.other);
    }
    /**
     * Adds the root in front of each entry in place, with no separator. "/Download" becomes root +
     * "/Download", while "Download" would be glued onto the root's last name. Reusing the same
     * list adds the root twice, and an unmodifiable list throws.
     */
    private void setRoot(List<String> list) {
        if (rootPath == null) rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            list.set(i, rootPath + s);
        }
    }
    /**
     * With hasOther, only the other MIME list is used and every row is tagged "other". Without it,
     * the combined all list is used and each row is classified by its MIME type.
     */
    public List<FileInfo> getAllFile(List<String> paths,boolean hasOther) {
        setRoot(paths);
        String s = buildSelectionPaths(paths) + " and " + buildSelectionMime(hasOther?1:0);
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, null, s, null, SORT);
        List<FileInfo> fileInfos = convertFileInfos(cursor,hasOther?FileType.OTHER:"");
        if (cursor != null) cursor.close();
        return fileInfos;
    }

    /**
     * Uses the doc MIME list and tags every row "doc", with no subtype.
     */
    public List<FileInfo> getDoc(List<String> list) {
        setRoot(list);
        String s = buildSelectionPaths(list) + " and " + buildSelectionMime(2);
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, null, s, null, SORT);
        List<FileInfo> fileInfos = convertFileInfos(cursor,FileType.DOC);
        if (cursor != null) cursor.close();
        return fileInfos;
    }

    /**
     * Copies docMime.path so that setRoot does not rewrite the shared list on every call. The
     * custom folder is added after setRoot, so it must already be absolute. Each row gets its
     * subtype from getDocType.
     */
    public List<FileInfo> getDocFile(String docType,String customDownloadPath) {
        List<String> list = new ArrayList<>();
        list.addAll(docMime.path);
        setRoot(list);
        if(customDownloadPath!=null&&customDownloadPath.length()>0){
            list.add(customDownloadPath);
        }
        String s = buildSelectionPaths(list) + " and " + buildDocSelectionMime(docType);
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, null, s, null, SORT);
        List<FileInfo> fileInfos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FileInfo ff = getFileInfo(cursor);
                if (ff == null || ff.IsDir) continue;
                ff.fileType = getDocType(cursor);
                fileInfos.add(ff);
            }
        }
        if (cursor != null) cursor.close();
        return fileInfos;
    }

    /**
     * Projects COUNT(*) and SUM(_size) into one aggregate row over the combined all MIME list,
     * skipping zero-size rows. The sum is only logged, and the long count is narrowed to int.
     */
    public int getFileCount(List<String> list) {
        setRoot(list);
        String[] projection = new String[]{"COUNT(*)","SUM(_size)"};
        String s = buildSelectionPaths(list) + " and " + buildSelectionMime(0) + " and _size > 0";
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, projection, s, null, null);
        long count=0;
        if (cursor != null) {
            if(cursor.moveToNext()) { count=cursor.getLong(0);
            Log.v(TAG, "Retrieved  info >>> count:" +count
                    +" size:" + cursor.getLong(1));
            }
            cursor.close();
        }
        return (int)count;
    }

    public List<FileInfo> getMusic(List<String> paths) {
      return  getMedia(0,paths,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,FileType.AUDIO);
    }

    public List<FileInfo> getPicture(int min, List<String> paths) {
        return  getMedia(min,paths,MediaStore.Images.Media.EXTERNAL_CONTENT_URI,FileType.IMG);
    }

    public List<FileInfo> getVideo(int min, List<String> paths) {
        return  getMedia(min,paths,MediaStore.Video.Media.EXTERNAL_CONTENT_URI,FileType.VIDEO);
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Each branch must reply exactly once. The branches that reply on their own return instead
        // of breaking, so the shared success post below does not run for them.
        AppExecutors.background.execute(()->{
            try {
                String res="";
                switch (call.method){
                    case LOAD_THUMBNAIL:
                        // The file argument is a FileInfo in JSON, as produced by the list calls.
                        // A missing width or height fails when unboxed into loadThumbnail's int
                        // and becomes an error reply. The success reply comes from the thumbnail
                        // callback.
                        FileInfo fileInfo=gson.fromJson((String) call.argument(THUMBNAIL_FILE),FileInfo.class);
                        Integer w=call.argument(THUMBNAIL_WIDTH);
                        Integer h=call.argument(THUMBNAIL_HEIGHT);
                        thumbnailLoadHelp.loadThumbnail(context, fileInfo, w, h, bs -> ui.post(()->result.success(bs)));
                        return;
                    case PICTURE:
                        // Image and video calls both read the size floor from picture_min_size and
                        // the folders from picture_paths.
                        res=gson.toJson(getPicture(call.argument(PICTURE_MIN_SIZE), call.argument(PICTURE_PATHS)));
                        break;
                    case VIDEO:
                        res=gson.toJson(getVideo(call.argument(PICTURE_MIN_SIZE), call.argument(PICTURE_PATHS)));
                        break;
                    case AUDIO:
                        // For audio, doc, all, other, scan and file_count, the whole argument is
                        // the folder list.
                        res=gson.toJson(getMusic(call.arguments()));
                        break;
                    case DOC:
                        res=gson.toJson(getDoc(call.arguments()));
                        break;
                    case ALL:
                        res=gson.toJson(getAllFile(call.arguments(),false));
                        break;
                    case SCAN:
                        // Replies with "" once scanning has been requested, not when it finishes.
                        scan(call.arguments());
                        break;
                    case OTHER:
                        res=gson.toJson(getAllFile(call.arguments(),true));
                        break;
                    case DOCAS:
                        res=gson.toJson(getDocFile(call.argument(DOC_TYPE),call.argument(CUSTOM_DOWNLOAD_PATH)));
                        break;
                    case COUNT:
                        int fileCount = getFileCount(call.arguments());
                        ui.post(()->result.success(fileCount));
                        return;
                    default:
                        ui.post(result::notImplemented);
                        return;
                }
                String finalRes = res;
                ui.post(()->result.success(finalRes));
            } catch (Exception e) {
                // Any exception, including a wrong argument type, becomes an error reply with code
                // "-1".
                ui.post(()->result.error("-1", e.getMessage(), e.fillInStackTrace()));
            }
        });
    }
    /**
     * Hands the root-prefixed paths to the media scanner. Its completion callback does nothing,
     * and exceptions are ignored.
     */
    public void scan(List<String>paths){
        setRoot(paths);
        try {
            MediaScannerConnection.scanFile(context,paths.toArray(new String[paths.size()]),null,(s,u)->{
            });
        } catch (Exception e) {
        }
    }

}
