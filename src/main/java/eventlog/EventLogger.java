/*
 * Records app events into two binary log files under the app's files directory and bundles them
 * into a gzip file on request. A single lazily created instance, guarded by a static lock object,
 * owns two DataOutputStreams. Slot 0 gets bare event ids with a timestamp in seconds, eight bytes
 * per record. Slot 1 gets the id, a tab, a UTF-8 value, a tab, the timestamp and CRLF. The static
 * print and printValue calls do nothing until init has created the instance, and again after
 * cloose has closed it. exportZip closes the logs, renames them with a ".old" suffix, reopens
 * fresh logs through init, then streams a status block and both old logs into log/log.zip and
 * returns its path, or null on an I/O failure.
 */
package eventlog;

import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.FileCryptUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class EventLogger
{
    /**
     * Shared CR LF terminator: it ends each record of the value log, and in exportZip it separates
     * section headers, payloads and end markers inside the bundle.
     */
    private static final byte[] lineBreak = new byte[] { '\r', '\n' };
    
    /**
     * Index 0 is the plain event log written by writeEvent and index 1 is the value log written by
     * writeEventWithValue; logFiles uses the same indexes. A slot stays null if the constructor
     * throws before filling it.
     */
    DataOutputStream[] outputStreams = new DataOutputStream[2];
    /**
     * Parallel to outputStreams and in the same order; close returns these paths, and exportZip
     * relies on that order when it treats entry 0 as the event section and entry 1 as the value
     * section.
     */
    File[] logFiles = new File[2];
    /**
     * Sum of the two file sizes, as reported by FileCryptUtil.getSizeOfFile, taken once when the
     * constructor opens the files. It is not updated as records are written, so init reports the
     * size at construction time. It stays 0 if opening throws before the sum is computed.
     */
    long initialSize;
    
    /**
     * Null until init runs and set back to null by cloose. Every static entry point reads or
     * replaces it only while holding lock.
     */
    private static EventLogger instance = null;
    /**
     * Monitor for instance and for each write made through the static methods, so two threads
     * cannot interleave the bytes of their records in the same stream.
     */
    private static Object lock = new Object();
    
    /**
     * Makes both log directories if needed, then resumes an existing ".log" file in each in append
     * mode, or creates a new file named from the current time. Any exception in the opening block
     * is printed and swallowed, so the object is still built, possibly with null slots and an
     * initialSize of 0.
     */
    private EventLogger(Context context)
    {
        File f = context.getFilesDir();
        File dir = new File(f, "log");
        File dirEventValue = new File(f, "log_event_with_value");
        // The result of mkdirs is not checked; if the directory still cannot be used, list returns
        // null below and the null checks send the code to the create-new-file branch.
        if(!dir.exists())
        {
            dir.mkdirs();
        }
        
        if(!dirEventValue.exists())
        {
            dirEventValue.mkdirs();
        }
        
        // Applied on every construction, so directories made by an earlier run also get mode 0771
        // again. It is best effort, because setFilePermissions swallows all failures.
        setFilePermissions(dir.getAbsolutePath());
        setFilePermissions(dirEventValue.getAbsolutePath());
        
        // Only names ending in ".log" pass. The ".log.old" files left by exportZip do not match,
        // which is why a second init after a rotation starts new files instead of reopening the
        // rotated ones.
        String[] oldLogs = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // String.endsWith is case-sensitive, so a file named "x.LOG" is not resumed.
                if(filename.endsWith(".log"))
                    return true;
                else
                    return false;
            }
        });
        String[] oldLogsEventValue = dirEventValue.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if(filename.endsWith(".log"))
                    return true;
                else
                    return false;
            }
        });
        try
        {
            // When several ".log" files exist, only oldLogs[0] is reopened. File.list gives no
            // order, so which one is chosen is not defined. Append mode (true) keeps the records
            // already in it.
            if(oldLogs != null && oldLogs.length > 0)
            {
                logFiles[0] = new File(dir, oldLogs[0]);
                outputStreams[0] = new DataOutputStream(new FileOutputStream(logFiles[0], true));
            }
            else
            {
                // The file is created under the fixed name temp.log, given permissions, then
                // renamed to the timestamped name. For example, if currentTimeMillis returns 5000,
                // logFiles[0] becomes 5010.log. The results of createNewFile and renameTo are not
                // checked.
                File f1 = new File(dir, "temp.log");
                logFiles[0] = new File(dir, (System.currentTimeMillis() + 10) + ".log");
                f1.createNewFile();
                setFilePermissions(f1.getAbsolutePath());
                f1.renameTo(logFiles[0]);
                // Opened without the append flag. The file was just created empty, so truncating
                // it loses nothing; if the rename failed, this call creates the target file
                // itself.
                outputStreams[0] = new DataOutputStream(new FileOutputStream(logFiles[0]));
                
            }
            
            // Same resume-or-create choice for the value log, done independently, so one log can
            // be resumed while the other is created new.
            if(oldLogsEventValue != null && oldLogsEventValue.length > 0)
            {
                logFiles[1] = new File(dirEventValue, oldLogsEventValue[0]);
                outputStreams[1] = new DataOutputStream(new FileOutputStream(logFiles[1], true));
            }
            else
            {
                File f1 = new File(dirEventValue, "temp.log");
                // The time is read again here, so the two new files can get different names if the
                // clock moves between the two branches. They live in different directories, so
                // equal names do not collide.
                logFiles[1] = new File(dirEventValue, (System.currentTimeMillis() + 10) + ".log");
                f1.createNewFile();
                setFilePermissions(f1.getAbsolutePath());
                f1.renameTo(logFiles[1]);
                outputStreams[1] = new DataOutputStream(new FileOutputStream(logFiles[1]));
                
            }
            
            // Computed only after both streams are open. An exception before this point leaves
            // initialSize at 0.
            this.initialSize = FileCryptUtil.getSizeOfFile(logFiles[0]) + FileCryptUtil.getSizeOfFile(logFiles[1]);
        }
        catch (Exception e)
        {
            // Catches every Exception from the open steps. Slots not yet filled stay null, and a
            // later write to such a slot throws NullPointerException, which the write methods
            // catch and print.
            e.printStackTrace();
        }
        
    }
    
    /**
     * Calls the hidden android.os.FileUtils.setPermissions(path, mode, uid, gid) through
     * reflection, because it is not part of the public SDK. Passing -1 for uid and gid leaves the
     * owner and group as they are. Any lookup or invocation failure is printed and ignored, so
     * callers cannot tell whether the mode was applied. It is used on files as well as
     * directories.
     */
    private static void setFilePermissions(String dirPath)
    {
        try
        {
            // The class and method are looked up again on every call; nothing is cached.
            Class<?> fileUtilsClass = Class.forName("android.os.FileUtils");
            Method setpermMethod = fileUtilsClass.getMethod("setPermissions", String.class, int.class, int.class, int.class);
            // mode 0771 (rwxrwx--x), owner and group left unchanged
            setpermMethod.invoke(null, dirPath, 0771, -1, -1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }//end method setFilePermissions
    
    /**
     * Writes one fixed-size record to the plain event log if init has run; otherwise the call is
     * silently dropped. For example, print(101) at second t writes 65 00 00 00 followed by the
     * four little-endian bytes of t.
     */
    public static void print(int eventId)
    {
        synchronized (lock)
        {
            if(instance != null)
                instance.writeEvent(eventId);
        }
    }// event id 4 bytes, timestamp 4 bytes
    
    /**
     * Converts the number to decimal text before writing, so printValue(2001, -5) stores the two
     * ASCII bytes "-5" between the tabs, not a binary int.
     */
    public static void printValue(int eventId, int value)
    {
        synchronized (lock)
        {
            if(instance != null)
                instance.writeEventWithValue(eventId, Integer.toString(value));
        }
    }
    
    /**
     * The value is stored as UTF-8 between two tabs, without escaping. A null value throws inside
     * writeEventWithValue, where the exception is caught and printed. Like print, it does nothing
     * before init or after cloose.
     */
    public static void printValue(int eventId, String value)
    {
        synchronized (lock)
        {
            if(instance != null)
                instance.writeEventWithValue(eventId, value);
        }
    }
    
    /**
     * Safe to call repeatedly: only the first call, or the first after cloose, builds an instance.
     * Each call returns that instance's initialSize, which reflects the file sizes when it was
     * built, not the sizes now.
     */
    public static long init(Context context)
    {
        synchronized (lock)
        {
            if(instance == null)
                instance = new EventLogger(context);
            return instance.initialSize;
        }
    }
    
    /**
     * Closes the current logger and clears instance under the lock, returning the two log paths in
     * slot order. Without an instance it returns a two-element array of nulls. Afterwards print
     * and printValue do nothing until init is called again.
     */
    public static String[] cloose()
    {
        // Default result for the not-initialised case. Its length of 2 matches the loop in
        // exportZip.
        String[] oldLogFiles = new String[2];
        synchronized (lock)
        {
            if(instance != null)
            {
                // close runs while lock is held, so no print can write to a stream that is being
                // closed.
                oldLogFiles = instance.close();
                instance = null;
            }
        }
        
        return oldLogFiles;
    }
    
    /**
     * Closes both streams and returns their file paths, index 0 for the event log and index 1 for
     * the value log. Each close has its own try, so a failure on one stream, such as a null slot,
     * still lets the other close. It does not clear instance; cloose does that, and a direct call
     * leaves an instance whose later writes fail and are caught.
     */
    public String[] close()
    {
        for(int i = 0; i < outputStreams.length; i++)
        {
            try
            {
                outputStreams[i].close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The paths are gathered after the streams are closed. A null logFiles entry leaves a null
        // path in its slot.
        String[] files = new String[2];
        for(int i = 0; i < logFiles.length; i++)
        {
            try
            {
                files[i] = logFiles[i].getAbsolutePath();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return files;
    }
    
    /**
     * Appends eight bytes to stream 0: the id, then the time, both little-endian via intToByte.
     * This method takes no lock itself; the static print supplies it. Errors, including a null
     * stream, are printed and the record may be left partly written.
     */
    public void writeEvent(int eventId)
    {
        try
        {
            outputStreams[0].write(intToByte(eventId));
            // Whole seconds since the epoch, truncated by integer division and then narrowed to
            // int. For example, 5999 ms gives 5.
            int time = (int) (System.currentTimeMillis() / 1000);
            outputStreams[0].write(intToByte(time));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Record layout in stream 1: 4-byte id, tab, value bytes, tab, 4-byte time, CR LF. For id 1009
     * and value "7" that is F1 03 00 00 09 37 09, then four time bytes, then 0D 0A. The id and
     * time are binary while the value is text, so records are variable length.
     */
    public void writeEventWithValue(int eventId, String value)
    {
        try
        {
            // The id is written as binary bytes, not as text digits like the value.
            outputStreams[1].write(intToByte(eventId));
            outputStreams[1].write('\t');
            // The charset name is given explicitly, so the bytes do not depend on the platform
            // default. A lookup failure or a null value ends the record here and is caught below.
            outputStreams[1].write(value.getBytes("utf-8"));
            outputStreams[1].write('\t');
            
            int time = (int) (System.currentTimeMillis() / 1000);
            outputStreams[1].write(intToByte(time));
            
            // The CR LF terminator is not written on the plain event log, whose records are fixed
            // at eight bytes.
            outputStreams[1].write(lineBreak);// CR LF
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Encodes n in little-endian order, low byte first, masking each shifted value to 8 bits. For
     * example, 100007 is 0x000186A7 and becomes A7 86 01 00, and -1 becomes FF FF FF FF. Every int
     * fits in the four bytes.
     */
    public static byte[] intToByte(int n)
    {
        byte[] b = new byte[4];
        // Fixed at 0, so the four assignments fill indexes 0 to 3 of the new array.
        int offset = 0;
        b[offset + 0] = (byte) (n & 0xff);
        b[offset + 1] = (byte) ((n >> 8) & 0xff);
        b[offset + 2] = (byte) ((n >> 16) & 0xff);
        b[offset + 3] = (byte) ((n >> 24) & 0xff);
        
        return b;
    }
    
    /**
     * Synchronized on the class, so only one export runs at a time. The logger calls it makes take
     * the separate lock object inside init and cloose. It returns the bundle path on success and
     * null after an IOException.
     */
    public static synchronized String exportZip(Context context, byte[] statusBinary)
    {
        // Makes sure an instance exists, so cloose returns real paths instead of two nulls.
        init(context);
        // From here until the second init, instance is null, so events reported in between are
        // dropped rather than written to either file.
        String[] oldLogFiles = cloose();
        
        File[] oldFiles = new File[2];
        File[] oldFilesReal = new File[2];
        
        // Each closed log gets ".old" appended, so the constructor's ".log" filter no longer sees
        // it. The renameTo result is not checked.
        for(int i = 0; i < oldLogFiles.length; i++)
        {
            oldFiles[i] = new File(oldLogFiles[i]);
            // For example, .../log/5010.log becomes .../log/5010.log.old.
            oldFilesReal[i] = new File(oldLogFiles[i] + ".old");
            oldFiles[i].renameTo(oldFilesReal[i]);
        }
        
        // With the old files renamed, this init finds no ".log" files and creates new empty ones,
        // so logging resumes while the bundle is written. If a rename failed, that file is still
        // named ".log" and is reopened in append mode instead.
        init(context);
        InputStream is = null;
        java.util.zip.GZIPOutputStream zip = null;
        // The bundle sits in the same "log" directory as the event log; its ".zip" name is outside
        // the ".log" filter. Despite the name, the content is a single gzip stream, not a zip
        // archive.
        String zipName = context.getFilesDir().getAbsolutePath() + "/log" + "/log.zip";
        File logFile = new File(zipName);
        try
        {
            // If log.zip already exists, createNewFile returns false and the FileOutputStream
            // below truncates it, so a new export replaces the previous bundle.
            logFile.createNewFile();
            setFilePermissions(logFile.getAbsolutePath());
            // Everything written below goes through one gzip stream. The sections are told apart
            // by text headers carrying a Length field and by "...End" marker lines.
            zip = new java.util.zip.GZIPOutputStream(new FileOutputStream(logFile));
            
            //write status
            zip.write(("StatusBin" + ",Length=" + statusBinary.length).getBytes());
            zip.write(lineBreak);
            // Status section layout: "StatusBin,Length=N", CR LF, the N raw bytes, CR LF,
            // "StatusBinEnd", CR LF. For example, a 12-byte status array gives the header
            // "StatusBin,Length=12". A null statusBinary throws NullPointerException, which the
            // IOException handler does not catch; the finally block still runs.
            zip.write(statusBinary);
            zip.write(lineBreak);
            zip.write("StatusBinEnd".getBytes());
            zip.write(lineBreak);
            
            // write EventLog
            
            zip.write(("EventBin" + ",Length=" + FileCryptUtil.getSizeOfFile(oldFilesReal[0])).getBytes());
            // The Length figure comes from FileCryptUtil.getSizeOfFile on the renamed file, read
            // before the copy starts, while the payload comes from getCorrectInputStream on the
            // same file.
            zip.write(lineBreak);
            
            is = FileCryptUtil.getCorrectInputStream(oldFilesReal[0]);
            // Copies in chunks of at most 1024 bytes, writing only the l bytes each read returned.
            // A 2500-byte stream can arrive as 1024, 1024 and 452. The loop ends when read returns
            // -1.
            byte[] buffer = new byte[1024];
            int l;
            while ((l = is.read(buffer)) != -1)
            {
                zip.write(buffer, 0, l);
            }
            // The stream is closed and the ".old" file deleted only after a full copy. If a read
            // throws, control jumps to the catch, the ".old" file stays on disk, and the finally
            // block closes the stream.
            is.close();
            oldFilesReal[0].delete();
            
            // The event payload is fixed-size binary with no terminator, so a CR LF is written
            // before the end marker.
            zip.write(lineBreak);
            zip.write("EventBinEnd".getBytes());
            zip.write(lineBreak);
            
            // write WithValueEventLog
            long size = FileCryptUtil.getSizeOfFile(oldFilesReal[1]);
            // The value section, header and end marker included, is written only when the measured
            // size is above zero. Otherwise its ".old" file is neither copied nor deleted.
            if(size > 0)
            {
                zip.write(("EventWithValue" + ",Length=" + size).getBytes());
                zip.write(lineBreak);
                
                is = FileCryptUtil.getCorrectInputStream(oldFilesReal[1]);
                buffer = new byte[1024];
                while ((l = is.read(buffer)) != -1)
                {
                    zip.write(buffer, 0, l);
                }
                is.close();
                oldFilesReal[1].delete();
                // No CR LF comes before this marker. Each value record already ends with CR LF, so
                // after a complete copy the marker starts on its own line.
                zip.write("EventWithValueEnd".getBytes());
                zip.write(lineBreak);
            }
            
            // Closing here writes the gzip trailer before the method reports success. The later
            // safeClose in finally receives a stream that is already closed.
            zip.close();
        }
        catch (IOException e)
        {
            // 异常
            e.printStackTrace();
            // A partial bundle is deleted and the method returns null. The logs were already
            // rotated, so the new, empty logs stay current; any ".old" file not yet deleted stays
            // on disk.
            logFile.delete();
            zipName = null;
        }
        finally
        {
            // Runs on every exit, including exceptions other than IOException, so the input and
            // gzip streams are released even when the method does not return normally.
            CardUtils.safeClose(is);
            CardUtils.safeClose(zip);
        }
        // Diagnostic only: prints the bundle path, or the word "null" on failure, to standard
        // output.
        System.out.println("zip is null-->" + (zipName == null ? "null" : zipName));
        return zipName;
    }
    
    /** 创建一级主叫*/
    public final static int EVENT_MC_ADD_B_IMG = 1009; // 添加背面
    /**
     * Each EVENT_ constant is just an int handed to print or printValue and stored as four
     * little-endian bytes. For example, 1010 is 0x03F2 and is stored as F2 03 00 00.
     */
    public final static int EVENT_MC_ADD_B_IMG_CAPTURE = 1010; // 拍摄
    public final static int EVENT_MC_ADD_B_IMG_GALLERY = 1011; // 从图库中选择
    /**
     * 1013 is 0x03F5 and is stored as F5 03 00 00 in either log.
     */
    public final static int EVENT_MC_SET_DEF = 1013; // 设为默认名片
    public final static int EVENT_MC_DEL_CARD = 1014; // 删除
    public final static int EVENT_MC_SHARE_CARD = 1015; // 更多
    public final static int EVENT_MC_SHARE_CARD_EMAIL = 1016; // 邮件
    public final static int EVENT_MC_SHARE_CARD_SMS = 1017; // 短信
    public final static int EVENT_MC_SHARE_QR = 1018; // 二维码名片
    public final static int EVENT_MC_ROTATE = 1020; // 翻转名片
    public final static int EVENT_MC_EDIT_CARD = 1021; // 编辑名片
    
    /** 二级主叫*/
    public final static int EVENT_SETTING_ACCOUNT = 1105;
    
    /**
     * Ids in this group are not consecutive; 1115 is 0x045B and is written as 5B 04 00 00.
     */
    public final static int EVENT_SETTING_PWD = 1115;
    
    public final static int EVENT_SETTING_ABOUT = 1116;
    public final static int EVENT_SETTING_ABOUT_FACEBOOK = 1117;
    public final static int EVENT_SETTING_ABOUT_TWITTER = 1118;
    
    /** 查看名片*/
    public final static int EVENT_CV_NOTE = 1093;
    /**
     * 1094 is 0x0446 and is written as 46 04 00 00.
     */
    public final static int EVENT_CV_DEL = 1094;
    public final static int EVENT_CV_EDIT = 1096;
    public final static int EVENT_CV_CALL = 1097;
    public final static int EVENT_CV_MMS = 1098;
    public final static int EVENT_CV_EMAIL = 1099;
    public final static int EVENT_CV_WEB = 1100;
    public final static int EVENT_CV_MAP = 1101;
    public final static int EVENT_CV_LINKEDIN = 1102;
    /** 拍摄名片*/
    public final static int EVENT_CAPTURE_SINGLE = 1061;
    /**
     * 1062 is 0x0426 and is stored as 26 04 00 00.
     */
    public final static int EVENT_CAPTURE_BATCH = 1062;
    public final static int EVENT_CAPTURE_TAKE = 1064;
    public final static int EVENT_CAPTURE_CANCEL = 1065;
    /** 名片夹主叫*/
    public final static int EVENT_CH_SHOW_GROUP = 1070;
    /**
     * 1071 is 0x042F and is stored as 2F 04 00 00. The group's ids are declared out of numeric
     * order, which has no effect, because only the values are written.
     */
    public final static int EVENT_CH_ADD_ONE_GROUP = 1071;
    public final static int EVENT_CH_SHOW_GROUP_OPTION = 1072;
    public final static int EVENT_CH_GROUP_EMAIL = 1073;
    public final static int EVENT_CH_GROUP_RENAME = 1076;
    public final static int EVENT_CH_GROUP_DELETE = 1077;
    public final static int EVENT_CH_GROUP_MMS = 1074;
    public final static int EVENT_CH_GROUP_ADD_MEMBER = 1075;
    /** 编辑名片*/
    public final static int EVENT_EDIT_AVATAR = 1031;
    /**
     * 1032 is 0x0408 and is stored as 08 04 00 00.
     */
    public final static int EVENT_EDIT_AVATAR_CAPTURE = 1032;
    public final static int EVENT_EDIT_AVATAR_GALLERY = 1033;
    public final static int EVENT_EDIT_SAVE = 1029;
    public final static int EVENT_EDIT_ADD_COMPANY = 1034;
    public final static int EVENT_EDIT_ADD_PHONE = 1035;
    public final static int EVENT_EDIT_ADD_EMAIL = 1036;
    public final static int EVENT_EDIT_ADD_ADDR = 1037;
    public final static int EVENT_EDIT_ADD_WEB = 1038;
    public final static int EVENT_EDIT_ADD_IM = 1039;
    public final static int EVENT_EDIT_ADD_SNS = 1041;
    public final static int EVENT_EDIT_CANCEL = 1043;
    /** 合并联系人*/
    public final static int EVENT_EDIT_ADD_B_IMG = 1057;
    /**
     * 1058 is 0x0422 and is stored as 22 04 00 00.
     */
    public final static int EVENT_EDIT_ADD_B_IMG_CAPTURE = 1058;
    public final static int EVENT_EDIT_ADD_B_IMG_GALLERY = 1059;
    public final static int EVENT_EDIT_MERGE = 1060;
    /** 添加名片*/
    public final static int EVENT_CH_HIDE_SHOW_SIDEBAR = 1068;
    /**
     * 1078 is 0x0436 and is stored as 36 04 00 00.
     */
    public final static int EVENT_CH_ADD_CARD_CAPTURE = 1078;
    public final static int EVENT_CH_ADD_CARD_GALLERY = 1079;
    public final static int EVENT_CH_ADD_CARD_HAND = 1080;
    public final static int EVENT_CH_ADD_CARD_SIGNATURE = 1081;
    public final static int EVENT_CH_ADD_CARD_IMPORT = 1082;
    public final static int EVENT_CH_INTRODUCE = 1084;
    /** 排序*/
    public final static int EVENT_CH_SORT_NAME = 1085;
    public final static int EVENT_CH_SORT_DATE = 1086;
    public final static int EVENT_CH_SORT_COMPANY = 1087;
    /**
     * The sort ids jump to the 2000 range; 2001 is 0x07D1 and is stored as D1 07 00 00.
     */
    public final static int EVENT_CH_SORT_ASC = 2001;
    public final static int EVENT_CH_SORT_DESC = 2002;
    /** 分享名片*/
    public static final int EVENT_INTRODUCE_ALL = 1089;
    /**
     * 1091 is 0x0443 and is stored as 43 04 00 00.
     */
    public static final int EVENT_INTRODUCE_PREVIEW = 1091;
    /** start page*/
    public static final int EVENT_LAUNCH = 101;
    /**
     * Small ids still take four bytes; 107 is 0x6B and is stored as 6B 00 00 00.
     */
    public static final int EVENT_EXIT = 107;
    
    /**
     * 1001 is 0x03E9 and is stored as E9 03 00 00.
     */
    public final static int EVENT_MAIN_CAPTURE = 1001;
    public final static int EVENT_MAIN_GALLERY = 1002;
    public final static int EVENT_MAIN_CARDHOLDER = 1003;
    public final static int EVENT_MAIN_SETTING = 1004;
    public final static int EVENT_MAIN_SYNC = 1005;
    public final static int EVENT_MAIN_HELP = 1006;
    public final static int EVENT_MAIN_STAR = 1007;
    
    public final static int EVENT_SETTING_REGISTER = 1104;
    public final static int EVENT_SETTING_LANG = 1108;
    /**
     * 2003 is 0x07D3 and is stored as D3 07 00 00.
     */
    public static final int EVENT_SETTING_SYS_CAMERA = 2003;
    public static final int EVENT_SETTING_ABOUT_INTRODUCE = 2004;
    public static final int EVENT_SETTING_ABOUT_COMMENT = 2005;
    public static final int EVENT_SETTING_CHECK_UPDATE = 2006;
    public static final int EVENT_SETTING_REPORT_LOG = 2007;
    public static final int EVENT_SETTING_IMPORT = 2008;
    public static final int EVENT_SETTING_DEF_CAMERA = 2023;
    /** 名片夹搜索*/
    public final static int EVENT_CH_CARD_SEARCH = 2011;
    
    /**
     * 2009 is 0x07D9 and is stored as D9 07 00 00.
     */
    public final static int EVENT_EDIT_ADD_EVENT_DAY = 2009;
    public final static int EVENT_EDIT_MERGE_REMOVE = 2010;
    public final static int EVENT_REG_FAIL_RECAPTURE = 2100;
    public final static int EVENT_REG_FAIL_HANDINPUT = 2101;
    public final static int EVENT_REG_FAIL_VIEW_TIPS = 2102;
    public final static int EVENT_REG_FAIL_CANCEL = 2103;
    public final static int EVENT_EXCHANGE_BY_TEMP_CODE = 2104;
    public final static int EVENT_RECEIVE_CARD_BY_NFC = 2105;
    public final static int EVENT_REORDER_GROUP = 2106;
    public final static int EVENT_ADD_MYCARD_CAPTURE = 2107;
    public final static int EVENT_ADD_MYCARD_GALLERY = 2108;
    public final static int EVENT_ADD_MYCARD_MANUAL = 2109;
    public final static int EVENT_ADD_MYCARD_SIGNATURE = 2110;
    public final static int EVENT_REWARD_LOGIN = 2111;
    public final static int EVENT_REWARD_CREATE_MC = 2112;
    public final static int EVENT_REWARD_COMMENT = 2113;
    public final static int EVENT_REWARD_INTRODUCE_2_FRIENDS = 2114;
    public final static int EVENT_REWARD_WEIBO = 2115;
    public final static int EVENT_REWARD_FACEBOOK = 2116;
    public final static int EVENT_REWARD_TWITTER = 2117;
    public final static int EVENT_COPY_LINK = 2118;
    public final static int EVENT_EXPORT_QR = 2119;
    public final static int EVENT_EXPORT_VCARD = 2120;
    public final static int EVENT_EXPORT_EXCEL = 2121;
    public final static int EVENT_EXPORT_SYS_PHONEBOOK = 2122;
    public final static int EVENT_CREATE_MYCARD_IN_EXCHANGE = 2123;

    /**
     * 2124 is 0x084C and is stored as 4C 08 00 00.
     */
    public final static int EVENT_ENTRY_LBS = 2124;
    public final static int EVENT_EXCH_QUICK_SEARCH = 2125;
    public final static int EVENT_EXCH_QR = 2126;
    public final static int EVENT_EXCH_NFC = 2127;
    public final static int EVENT_SLIDE_UP_SEND = 2128;
    public final static int EVENT_SLIDE_UP_IGNORE = 2129;
    public final static int EVENT_SLIDE_DOWN_RECEIVE = 2130;
    public final static int EVENT_SEND_BACK_MC_ON = 2131;
    public final static int EVENT_SEND_BACK_MC_OFF = 2132;
    public final static int EVENT_REG_NETWORK_WIFI = 2133;
    public final static int EVENT_REG_NETWORK_MOBILE = 2134;
    public final static int EVENT_EXCH_NETWORK_WIFI = 2135;
    public final static int EVENT_EXCH_NETWORK_MOBILE = 2136;
    public final static int EVENT_REG_NETWORK_NONE = 2137;

    /**
     * Like the EVENT_ ids these are plain public ints; given to printValue as an id, 114 would be
     * written as 72 00 00 00.
     */
    public static final int STATUS_CARD_COUNT = 101;
    public static final int STATUS_MY_CARD_COUNT = 102;
    public static final int STATUS_USER_LOGIN = 103;
    public static final int STATUS_WIFI_ONLY = 104;

    public static final int STATUS_CH_CRYPTO = 106;
    public static final int STATUS_GROUP_COUNT = 107;
    public static final int STATUS_CARDS_WITH_HEAD = 108;
    public static final int STATUS_CARDS_WITH_NOTE = 109;
    public static final int STATUS_CARDS_WITH_BSIDE = 110;
    public static final int STATUS_CARDS_WITH_SNS = 111;
    public static final int STATUS_CH_ORDER = 112;

    /**
     * 113 is 0x71, so as an id it would be stored as 71 00 00 00.
     */
    public static final int STATUS_CH_SHOW_GROUP = 113;
    public static final int STATUS_SYS_ACCOUNT_COUNT= 114;
    public static final int STATUS_CARDS_MAX_IN_GROUP = 115;
    public static final int STATUS_MAX_LEN_OF_GROUP_NAME = 116;
    /**
     *  ChooseRegisterDialog
     */
    public final static int EVENT_MYCARD_ENTER = 1000;
    /**
     * BatchCapture
     */
    public final static int EVENT_BATCH_CAPTURE_COMMIT_CLOUD = 5168;
    /**
     * 5169 is 0x1431 and is stored as 31 14 00 00.
     */
    public final static int EVENT_BATCH_CAPTURE_CLOUD_SUCCESS = 5169;
    public final static int EVENT_BATCH_CAPTURE_CLOUD_FAILED = 5170;
    /**
     * QuickContractUtil
     */
    public final static int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_CALL = 5041;
    /**
     * 5042 is 0x13B2 and is stored as B2 13 00 00.
     */
    public final static int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_SMS = 5042;
    public final static int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_EMAIL = 5043;
    /**
     * SnsAddFragment
     */
    public final static int EVENT_SNSADDFRAGMENT_FACEBOOK = 5044;//SnsAddFragment_CheckBox
    /**
     * 5045 is 0x13B5 and is stored as B5 13 00 00.
     */
    public final static int EVENT_SNSADDFRAGMENT_WEIBO = 5045;
    public final static int EVENT_SNSADDFRAGMENT_LINKEDIN = 5046;
    public final static int EVENT_SNSADDFRAGMENT_TWITTER = 5047;
    public final static int EVENT_SNSADDFRAGMENT_GOOGLEPLUS = 5048;
    /**
     * MainActivity
     */
    public final static int EVENT_MAINACTIVITY_SHOW_NOTIFICATION = 5049;
    /**
     * 5050 is 0x13BA and is stored as BA 13 00 00.
     */
    public final static int EVENT_MAINACTIVITY_NOTIFICATION_CLICK = 5050;
    /**
     * DeleteConfirmDialogFragment
     */
    public final static int EVENT_DELETECONFIRMDIALOGFRAGMENT_MULTIPLE_DELETE_CARDS = 5051;
    /**
     * ExportListDialogFragment
     */
    public final static int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_TO_PHONE_CONTACTS = 5052;
    /**
     * Declaration order does not have to follow the values: 5054 is declared before 5053, and only
     * the numbers reach the log.
     */
    public final static int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_AS_EXCEL = 5054;
    public final static int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_AS_VCARD = 5053;
    /**
     * MainMenuFragment
     */
    public final static int EVENT_MAINMENUFRAGMENT_GOTO_CARDHOLDER = 5055;
    public final static int EVENT_MAINMENUFRAGMENT_CLICK_ON_NOTIFICATION_CENTER = 5056;
    public final static int EVENT_MAINMENUFRAGMENT_CLICK_ON_ACCOUNT = 5057;
    public final static int EVENT_MAINMENUFRAGMENT_CLICK_ON_SIGN_UP = 5058;
    /**
     * PeopleFragment
     */
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_TO_CAPTURE_CARD = 5059;
    /**
     * 5060 is 0x13C4 and is stored as C4 13 00 00.
     */
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_SOR = 5060;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_MULTI_SELECT = 5061;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_CREATE_CARD = 5062;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_FAILED_CARDS = 5064;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_PROCESSIING_CARDS = 5063;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE = 5065;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE_CHOOSE_GROUP = 5066;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE_EDIT_CONTACT = 5067;
    public final static int EVENT_PEOPLEFRAGMENT_CHOOSE_ALL = 5068;
    public final static int EVENT_PEOPLEFRAGMENT_UNCHOOSE_ALL = 5069;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_MULTIPLE_CHOICE = 5070;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_NAME = 5071;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_DATE = 5072;
    public final static int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_COMPANY = 5073;
    public final static int EVENT_PEOPLEFRAGMENT_CONTENT_SELECT_GROUP = 5074;
    public final static int EVENT_PEOPLEFRAGMENT_MULTIPLE_DELETE_CARDS = 5075;
    public final static int EVENT_PEOPLEFRAGMENT_MULTIPLE_EMAIL_SEND = 5078;
    public final static int EVENT_PEOPLEFRAGMENT_MULTIPLE_CHOOSE_GROUP = 5076;
    public final static int EVENT_PEOPLEFRAGMENT_MULTIPLE_SMS_SEND = 5077;
    public final static int EVENT_PEOPLEFRAGMENT_MULTIPLE_EXPORT = 5079;
    public final static int EVENT_PEOPLEFRAGMENT_CARD_EXCHANGE = 5138;
    /**Event Center **/
    public final static int EVENT_OPEN_APPLICATION = 100007;
	/**
	 * 1135 is 0x046F and is stored as 6F 04 00 00.
	 */
	public static final int EVENT_ACCOUNT_REGISTER = 1135;
	public static final int EVENT_ACCOUNT_CHANGE_PWD = 1124;
	public static final int EVENT_ACCOUNT_SYNC = 1125;
	public static final int EVENT_ACCOUNT_RECOVERY = 1126;
	public static final int EVENT_ACCOUNT_SYNC_WIFI_ONLY = 1127;
	public static final int EVENT_ACCOUNT_LOGOUT = 1129;
	public static final int EVENT_ACCOUNT_LOGOUT_KEEP = 1130;
	public static final int EVENT_ACCOUNT_LOGOUT_CLEAN = 1131;
	public static final int EVENT_ACCOUNT_LOGOUT_CANCEL = 1132;
	public static final int EVENT_ACCOUNT_LOGIN = 1136;
	public static final int EVENT_ACCOUNT_FIND_PWD = 1137;
	public static final int EVENT_ACCOUNT_NEW_FEATURE = 1138;
	public static final int EVENT_ACCOUNT_REGISTER_CAPTURE = 1139;
	public static final int EVENT_ACCOUNT_REGISTER_HAND = 1140;
	public static final int EVENT_ACCOUNT_REGISTER_MYCARD = 1141;
	public static final int EVENT_ACCOUNT_REGISTER_SEND_REQUEST = 1142;
	public static final int EVENT_ACCOUNT_FIND_PWD_REQUEST = 1143;
	public static final int EVENT_ACCOUNT_FIND_PWD_CHECK = 1145;
	public static final int EVENT_ACCOUNT_FIND_PWD_REQUEST_AGAIN = 1146;
	public static final int EVENT_ACCOUNT_REG_CHECK = 1150;
	public static final int EVENT_ACCOUNT_REG_REQUEST_AGAIN = 1151;

	/* 左侧栏事件统计 B */
	/* 搜索事件 */
	public static final int EVENT_CLICK_ON_LEFT_MENU_SEARCH = 100001;
	/**
	 * Ids of 65536 and up need the third byte: 100002 is 0x000186A2 and is stored as A2 86 01 00.
	 */
	public static final int EVENT_TRIGGER_SEARCH_IN_LEFT_MENU_SEARCH = 100002;// 左侧栏搜索
	public static final int EVENT_TRIGGER_SEARCH_IN_ALL_CARDS = 100003;// 全部名片列表搜索
	public static final int EVENT_TRIGGER_SEARCH_IN_MY_CREATE_CARDS = 100004;// 我创建名片列表搜索
	public static final int EVENT_TRIGGER_SEARCH_EXCEPT_IN_ALL_CARDS_AND_MY_CREATE_CARDS = 100005;// 其他名片列表搜索
	public static final int EVENT_TRIGGER_SEARCH_IN_ALL_CARDS_IN_FILTER_SEARCH_RESULTS = 100006;// 过滤器查询名片列表搜索结果
	/* 过滤器相关 */
	public static final int EVENT_CLICK_ON_FILTER_MENU = 100008;// 点击过滤器菜单
	/**
	 * 100009 is 0x000186A9 and is stored as A9 86 01 00.
	 */
	public static final int EVENT_CLICK_ON_RIGHT_MENU_ALL_CARDS = 100009;// 右菜单-全部名片
	public static final int EVENT_CLICK_ON_RIGHT_MENU_MY_CREATE_CARDS = 100010;// 右菜单-我创建的名片
	public static final int EVENT_CLICK_ON_RIGHT_MENU_SHARED_TO_ME_CARDS = 100011;// 右菜单-分享给我的名片
	public static final int EVENT_CLICK_ON_RIGHT_MENU_MY_SUBORDINATE = 100012;// 右菜单-我下属同事
	public static final int EVENT_CLICK_ON_RIGHT_MENU_ZDY_FILTER_CARDS = 100013;// 右菜单-自定义名片过滤器
	public static final int EVENT_CLICK_ON_RIGHT_MENU_ADVANCE_SEARCH = 100014;// 右菜单-高级搜索
	public static final int EVENT_CLICK_ON_START_FILTER_BTN = 100015;// 点击启动过滤器按钮
	public static final int EVENT_CLICK_ON_FILTER_MANAGEMENT = 100016;// 进入过滤器管理界面
	public static final int EVENT_CLICK_ON_MODIFY_DEFAULT_FILTER = 100017;// 点击修改默认过滤器按钮
	public static final int EVENT_CLICK_ON_ADD_NEW_FILTER = 100018;// 点击添加新的过滤器按钮
	public static final int EVENT_CLICK_ON_MODIFY_ZDY_FILTER = 100019;// 点击修改自定义过滤器按钮
	/* 引导页展示 */
	public static final int EVENT_GUIDE_FIRST_PAGE_EXIHIBITION = 100020;// 引导页第一页展示
	public static final int EVENT_GUIDE_FOURTH_PAGE_EXIHIBITION = 100021;// 引导页第四页展示
	public static final int EVENT_LOGIN_PAGE_EXIHIBITION = 100022;// 登录页展示
	/* 创建账号 */
	public static final int EVENT_CLICK_ON_CREATE_ADMIN_ACCOUNT = 100023;
	/**
	 * 100024 is 0x000186B8 and is stored as B8 86 01 00.
	 */
	public static final int EVENT_LOGIN_SUCCESS = 100024;
	public static final int EVENT_OPEN_APP_NETWORK_STATE_NO_NETWORK = 100025;// 无网络时点开应用
	public static final int EVENT_OPEN_APP_NETWORK_STATE_MOBILE_NETWORK = 100026;// 使用流量点开应用
	public static final int EVENT_OPEN_APP_NETWORK_STATE_WIFI_NETWORK = 100027;// 使用WIFI点开应用
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_BTN = 100028;
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_WITH_CAMCARD_ACCOUNT = 100029;
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_NEXT_STEP_WITH_EMAIL = 100030;
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_NEXT_STEP_WITH_MOBILE = 100031;
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_CREATE_WITH_EMAIL = 100032;
	public static final int EVENT_CLICK_ON_CREATE_BUSINESS_ADMIN_ACCOUNT_CREATE_WITH_MOBILE = 100033;
	public static final int EVENT_CLICK_ON_COMPLETE_VERIFY_WITH_MOBILE = 100034;
	public static final int EVENT_CLICK_ON_RESEND_VERIFY_CODE = 100035;
	public static final int EVENT_CLICK_ON_COMPLETE_VERIFY_WITH_EMAIL = 100036;
	public static final int EVENT_COMPLETE_ADMIN_ACCOUNT_AND_LOGIN_IN = 100037;// 创建管理员账号完善信息并登陆
	public static final int EVENT_CLICK_ON_INVITE_COLLEAGUE_IN_COMPLETE_DIALOG = 100038;
	public static final int EVENT_CLICK_ON_INVITE_COLLEAGUE_IN_CARDHOLDER_TOP = 100039;
	public static final int EVENT_CLICK_ON_INVITE_COLLEAGUE_IN_COLLEAGUE_PAGE = 100040;
	public static final int EVENT_CLICK_ON_SHARE_INVITE_LINK_WITH_WECHAT = 100041;
	public static final int EVENT_CLICK_ON_SHARE_INVITE_LINK_WITH_SMS = 100042;
	public static final int EVENT_CLICK_ON_SHARE_INVITE_LINK_WITH_EMAIL = 100043;
	public static final int EVENT_CLICK_ON_SHARE_INVITE_LINK_WITH_COPY_LINK = 100044;
	public static final int EVENT_CLICK_ON_SHARE_INVITE_LINK_WITH_SHARE_INTENT = 100045;
	public static final int EVENT_CLICK_ON_APPLY_COLLEAGUE_PAGE = 100048;
	public static final int EVENT_ADD_NEW_COMPANY_TAG_OFFLINE = 100050;
	public static final int EVENT_ADD_COMPANY_TAG_OFFLINE = 100051;
	public static final int EVENT_APP_LAUNCH_WITH_LOGIN_PAGE = 100052;
	// 私有名片相关
	public static final int EVENT_ENTER_PRIVATE_CARDHOLDER_PAGE = 100053;
	/**
	 * 100054 is 0x000186D6 and is stored as D6 86 01 00.
	 */
	public static final int EVENT_ENTER_PRIVATE_CARDHOLDER_PAGE_NETWORK_STATE_NO_NETWORK = 100054;
	public static final int EVENT_ENTER_PRIVATE_CARDVIEW_PAGE = 100055;
	public static final int EVENT_CLICK_ON_COPY_PRIVATE_CARD_TO_COMPANY = 100056;
	public static final int EVENT_CLICK_ON_EDIT_PRIVATE_CARD = 100057;
	public static final int EVENT_CLICK_ON_EDIT_PRIVATE_CARD_AND_SAVE = 100058;
	public static final int EVENT_VIEW_PRIVATE_CARD_BUSINESS_ACTIVITY = 100059;
	public static final int EVENT_VIEW_PRIVATE_CARD_BUSINESS_ACTIVITY_DETAIL_INFO = 100060;
	public static final int EVENT_ADD_PRIVATE_CARD_BUSINESS_ACTIVITY_SUCCESS = 100061;
	public static final int EVENT_ENTER_PRIVATE_CARD_TAG_EDIT = 100062;// 点击设置标签
	public static final int EVENT_ENTER_PRIVATE_CARD_TAG_EDIT_AND_SAVE = 100063;// 点击设置标签并保存为私有标签
	public static final int EVENT_OPEN_FILTER_MENU_IN_PRIVATE_CARD = 100064;// 使用过滤器筛选
	public static final int EVENT_SELECT_PRIVATE_TAG_IN_FILTER_MENU = 100065; // 在过滤器里面通过标签过滤
	public static final int EVENT_ENTER_PRIVATE_CARD_TAG_MANAGEMENT = 100066;// 点击企业标签管理
	public static final int EVENT_MANAGE_PRIVATE_CARD_TAG = 100067;// 在标签管理界面对标签进行重命名和删除
	public static final int EVENT_GROUP_SEND_EMAIL = 100068;// 群发邮件
	/**
	 * An id like this can also go through printValue, so a count is stored as decimal text next to
	 * the 4-byte id 100069, that is E5 86 01 00.
	 */
	public static final int EVENT_GROUP_SEND_EMAIL_COUNT = 100069;
	public static final int EVENT_GROUP_SEND_SMS = 100070;
	public static final int EVENT_GROUP_SEND_SMS_COUNT = 100071;// 群发短信
	public static final int EVENT_ENTER_SEARCH_PRIVATE_CARD = 100072;// 在私有名片界面搜索名片
	public static final int EVENT_VALID_SEARCH_PRIVATE_CARD = 100073;// 执行私有名片搜索操作
	public static final int EVENT_FREE_TRIAL_FOR_30_DAYS = 100074;// 点击30天免费试用按钮
	public static final int EVENT_ENTER_PRIVATE_CARDHOLDER_PAGE_NETWORK_STATE_MOBILE_NETWORK = 100074; // 进入私有卡包时候正在使用流量
	public static final int EVENT_ENTER_PRIVATE_CARDHOLDER_PAGE_NETWORK_STATE_WIFI_NETWORK = 100075; // 进入私有卡包时候正在使用WIFI网络

	/* 左侧栏事件统计 E */

	/* 人员变动相关 B */
	public static final int EVENT_GO_INTO_CLIENTINFO_WITH_PERSON_CHANGE_MESSAGE = 100083; // 通过人员变动信息进入名片详情页面
	/**
	 * 100085 is 0x000186F5 and is stored as F5 86 01 00.
	 */
	public static final int EVENT_GO_INTO_CLIENTINFO_WITH_UNUPDDATE_PERSON_CHANGE_MESSAGE = 100085; // 通过未更新的人员变动信息进入名片详情页面
	public static final int EVENT_CLICK_LATEST_PERSON_CHANGE = 100086; // 点击最近人员变动按钮
	public static final int EVENT_CLICK_ADD_PERSON_CHANGE = 100087; // 点击添加人员变动按钮
	public static final int EVENT_CLICK_PERSON_CHANGE = 100084; // 点击人员变动按钮
	public static final int EVENT_CLICK_REPLACE_PERSON_CHANGE = 100088; // 点击成员变动-填写联系人去向按钮
	public static final int EVENT_CLICK_DETAIL_NOT_BELONG = 100090; // 点击成员变动-详情-信息不属实按钮
	public static final int EVENT_MARK_PERSON_CHANGE_STATE = 100089; // 设置联系人去向信息并标记为成功

	/**
	 * 100077 is 0x000186ED and is stored as ED 86 01 00.
	 */
	public static final int EVENT_CLICK_NOTIFICATION_IN_LEFT_MENU = 100077;
	public static final int EVENT_CLICK_UNREAD_PERSON_CHANGE_MESSAGE = 100078;
	public static final int EVNET_CLICK_SINGLE_PERSON_CHANGE_MESSAGE = 100080;
	public static final int EVENT_CONFIRM_ALL_PERSON_CHANGE_MESSAGES = 100081;
	public static final int EVENT_ALL_PERSON_CHANGE_MESSAGES_COUNTS_MARKED = 100082;
	public static final int EVENT_CLICK_READED_PERSON_CHANGE_MESSAGE = 100079; // 点击已读的人员变动消息
	public static final int EVENT_PERSON_CHANGE_MESSAGE_IN_LEFT_MENU = 100076; // 左侧人员变动提醒
	/* 人员变动相关 END */

	/* 换一换相关 B */
	public static final int EVENT_CHOOSE_UER_COUNT = 100075; // 选择10个名片进入的用户总量
	/* 换一换相关 E */

	public static final int EVENT_CLICK_ON_FEEDBACK = 5250;
	/**
	 * 5251 is 0x1483 and is stored as 83 14 00 00.
	 */
	public static final int EVENT_CLICK_ON_LOGOUT = 5251;
	public static final int EVENT_CLICK_ON_USE_SYSTEM_CAMERA = 5252;

	/**
	 * 5010 is 0x1392 and is stored as 92 13 00 00.
	 */
	public static final int EVENT_ADDTEXTNOTEACTIVITY_DELETE_NOTE = 5010;
	public static final int EVENT_ADD_IMAGE_NOTE_VIA_GALLERY = 5230;
	public static final int EVENT_ADD_NEW_CARD = 5202;
	public static final int EVENT_BATCH_PICK_FEATURE = 5181;
	public static final int EVENT_BATCH_PICK_JUST_POST_IMAGE = 5182;
	public static final int EVENT_BCRCAPTUREACTIVITY_CLICK_ON_HELP = 5108;
	public static final int EVENT_BCRFIRSTLAUNCHGUID_GET_CLOUD_CHECK_PERCENT_TIME = 5110;
	public static final int EVENT_BCRFIRSTLAUNCHGUID_SHOW_BCR_FIRST_LAUNCH_GUIDE = 5109;
	public static final int EVENT_BTN_TOUCH_UP_ALL_COUNT = 5188;
	public static final int EVENT_BTN_TOUCH_UP_FIND_COUNT = 5187;
	public static final int EVENT_BTN_TOUCH_UP_TIME = 5189;
	public static final int EVENT_CAEDDETAILFRAGMENT_CHOOSE_GROUP = 5036;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_CMPANY_NEWS = 5035;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_EMAIL = 5032;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_LOCATE = 5034;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_PHONE = 5030;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_SMS = 5031;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_SNS = 5029;
	public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_WEB = 5033;
	public static final int EVENT_CARDCATEGORYMANAGE_ADD_GROUP = 5002;
	public static final int EVENT_CARDCATEGORYMANAGE_DELETE_GROUP = 5001;
	public static final int EVENT_CARDCATEGORYMANAGE_RENAME_GROUP = 5003;
	public static final int EVENT_CARDCATEGORYMANAGE_SORT_GROUP = 5004;
	public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_CANCEL = 5142;
	public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_CAPTURE = 5143;
	public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_INPUT = 5144;
	public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_OK = 5141;
	public static final int EVENT_CARDEXCHANGEACTIVITY_LOGIN_NEARBY = 5146;
	public static final int EVENT_CARDEXCHANGEACTIVITY_LOGIN_QR = 5145;
	public static final int EVENT_CARDEXCHANGEACTIVITY_NEARBY = 5140;
	public static final int EVENT_CARDEXCHANGEACTIVITY_QR = 5139;
	public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_CARD = 5012;
	public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_DETAIL = 5011;
	public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_NOTE = 5013;
	public static final int EVENT_CARDINFOHEADFRAGMENT_DELETE_YES = 5018;
	public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_DELETE = 5017;
	public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_EDIT = 5014;
	public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_SHARE_CARD = 5016;
	public static final int EVENT_CARDINFOHEADFRAGMENT_SAVE_TO_LOCAL_CONTACT = 5015;
	public static final int EVENT_CARDINFOIMAGEFRAGMENT_VIEW_CARD_IMAGE = 5019;
	public static final int EVENT_CARDSLIDESHOWACTIVITY_ADD_BACK_SIDE_IMAGE = 5007;
	public static final int EVENT_CARDSLIDESHOWACTIVITY_ROTATE = 5006;
	public static final int EVENT_CARDSLIDESHOWACTIVITY_SWITCH = 5005;
	public static final int EVENT_CARDSLIDESHOWACTIVITY_VIEW_CARD_BACK_IMAGE = 5008;
	public static final int EVENT_CARDSLIDESHOWACTIVITY_VIEW_CARD_FRONT_IMAGE = 5009;
	/**
	 * 4322 is 0x10E2 and is stored as E2 10 00 00.
	 */
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_CONTACT_US = 4322;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_LOGIN = 4321;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_RECAPTURE = 4323;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1C_CONTACT_US = 4331;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1C_RECAPTURE = 4332;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1D_RECAPTURE = 4311;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_1_START_AUTH = 4301;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_CONTACT_US = 4372;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_LOGIN = 4371;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_RECAPTURE = 4373;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2G_CONTACT_US = 4381;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2G_RECAPTURE = 4382;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_EMAIL = 4351;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_PHONE = 4352;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_RECAPTURE = 4353;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_NEXT = 4391;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_RECHOOSE_EMAIL = 4393;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_RESEND_EMAIL = 4392;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_MODIFY_PHONE_NUMBER = 4403;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_NEXT = 4401;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_REGAIN = 4402;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_4D_CREATE_ACCOUNT = 4411;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_4D_LOGIN = 4412;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_5A_CAPTURE = 4421;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_CAPTURE = 4432;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_LATER = 4433;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_TELL_FRIEND = 4431;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6C_RECAPTURE = 4452;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6C_REVERIFY = 4451;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6D_RECAPTURE = 4461;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6F_RECAPTURE = 4481;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_CANCEL = 4443;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_FACEBOOK = 4441;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_TWITTER = 4442;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_WEIBO = 4440;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6I_RECAPTURE = 4471;
	public static final int EVENT_CC_5D_AUTH_CARD_4_2_6J_RECAPTURE = 4491;
	public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_GRAPHIC = 4020;
	public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_LINKEDIN = 4021;
	public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_VIDEO = 4022;
	public static final int EVENT_CC_5D_EDIT_SAVE = 4200;
	public static final int EVENT_CC_5D_EDIT_SAVE_SET_HEAD = 4201;
	public static final int EVENT_CC_5D_EDIT_SAVE_SET_SNS = 4202;
	public static final int EVENT_CC_5D_HEAD_OR_MORE_BUTTON = 4261;
	public static final int EVENT_CC_5D_HEAD_SKIP = 4271;
	public static final int EVENT_CC_5D_IMPORT_INFO_FROM_LINKEDIN = 4030;
	public static final int EVENT_CC_5D_LIBRARY_CHOOSE_IMAGE = 4701;
	public static final int EVENT_CC_5D_LINK = 3401;
	public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_GRAPHIC = 4040;
	public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_LINKEDIN = 4041;
	public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_VIDEO = 4042;
	public static final int EVENT_CC_5D_VERIFY = 4262;
	public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU = 4032;
	public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU_CHOOSE_VIDEO = 4034;
	public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU_RECORD_VIDEO = 4033;
	public static final int EVENT_CC_CARDVIEW_CLOSE_5D_WINDOW_CREATE = 3301;
	/**
	 * 10001 is 0x2711 and is stored as 11 27 00 00.
	 */
	public static final int EVENT_CC_CPU_ARCHITECTURE = 10001;
	public static final int EVENT_CC_CREATE_ACCOUNT_LOGIN = 3212;
	public static final int EVENT_CC_CREATE_ACCOUNT_REGISTER = 3213;
	public static final int EVENT_CC_CREATE_ACCOUNT_REGISTER_CLOUD_SAVE_CLOSED = 3214;
	public static final int EVENT_CC_GUIDE_PAGE_TO_UNREGISTERED_CREATE_ACCOUNT_BUTTON = 4011;
	public static final int EVENT_CC_HYPERCARD_CANCEL = 3102;
	public static final int EVENT_CC_HYPERCARD_MAIN_BUTTON_ = 3001;
	public static final int EVENT_CC_HYPERCARD_SAVE_WINDOW_SAVE = 3101;
	public static final int EVENT_CC_HYPERCARD_TIPS = 3002;
	public static final int EVENT_CC_INTRO_BUTTON = 4000;
	public static final int EVENT_CC_INTRO_BUTTON_SEND = 4001;
	public static final int EVENT_CC_SNS_ADD_BY_HAND = 4109;
	public static final int EVENT_CC_SNS_GOOGLEPLUS = 4113;
	public static final int EVENT_CC_SNS_LINKEDIN = 4107;
	public static final int EVENT_CC_SNS_PAGE_FACEBOOK = 4101;
	public static final int EVENT_CC_SNS_PAGE_TWITTER = 4103;
	public static final int EVENT_CC_SNS_PAGE_WEIBO = 4105;
	public static final int EVENT_CC_TEMPLATE_COMING_SOON = 3206;
	public static final int EVENT_CC_TEMPLATE_FILL_CONTENT_SAVE = 3202;
	public static final int EVENT_CC_TEMPLATE_PREVIEW_SAVE = 3204;
	public static final int EVENT_CC_TEMPLATE_WONDERFUL_CASE = 3205;
	/**
	 * 5203 is 0x1453 and is stored as 53 14 00 00.
	 */
	public static final int EVENT_CLICK_ACTION_FILTER = 5203;
	public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_ALL = 5204;
	public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_MINE = 5205;
	public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_SHARED = 5206;
	public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_SUBORIDINATE = 5207;
	public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_TAG = 5208;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_COMPANY_CARDS = 5193;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_NOTIFICATION = 5195;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_PERSONAL_CENTER = 5196;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_PRIVATE_CARDS = 5192;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_RECENT_CARDS = 5194;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_SEARCH = 5191;
	public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_TOOLBOX = 5197;
	public static final int EVENT_CLICK_ON_MYCARD_COMPLETE = 5238;
	public static final int EVENT_CLICK_ON_MYCARD_EXCHANGE = 5235;
	public static final int EVENT_CLICK_ON_MY_SUBORDINATE = 5237;
	public static final int EVENT_CLICK_ON_MY_SUPERIOR = 5236;
	public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_COMPANY_TAB = 5199;
	public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_PRIVATE_TAB = 5198;
	public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_SEARCH_SUBMIT = 5200;
	public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_VIEW_CARD_DETAIL = 5201;
	public static final int EVENT_CLICK_TO_ADD_NOTE = 5220;
	public static final int EVENT_CLICK_TO_CAPTURE_NEXT_CARD = 5244;
	public static final int EVENT_CLICK_TO_COMPLETE_CAPTURE_CARD = 5245;
	public static final int EVENT_CLICK_TO_DELETE_CLOUD_FAILED_CARDS = 5223;
	public static final int EVENT_CLICK_TO_EXPORT_TO_CRM = 5248;
	public static final int EVENT_CLICK_TO_GROUP_SEND_EMAIL = 5247;
	public static final int EVENT_CLICK_TO_GROUP_SEND_SMS = 5246;
	public static final int EVENT_CLICK_TO_MANUALLY_INPUT_CLOUD_FAILED_CARDS = 5224;
	public static final int EVENT_CLICK_TO_MARK_ALL_AS_READ = 5240;
	public static final int EVENT_CLICK_TO_NO_CARD_CAPTURE_MYCARD = 5234;
	public static final int EVENT_CLICK_TO_RECAPTURE_CARD = 5243;
	public static final int EVENT_CLICK_TO_SELECT_COMPANY_TAGS = 5242;
	public static final int EVENT_CLICK_TO_SELECT_PRIVATE_TAGS = 5241;
	public static final int EVENT_CLICK_TO_SELECT_TAG = 5217;
	public static final int EVENT_CLICK_TO_SETTING_RECOGNIZE_LANGUAGE = 5249;
	public static final int EVENT_CLICK_TO_SHARE_TO_COMPANY = 5218;
	public static final int EVENT_CLICK_TO_VIEW_ALL_NOTES = 5221;
	public static final int EVENT_CLICK_TO_VIEW_CARD_IMAGE = 5216;
	public static final int EVENT_CLICK_TO_VIEW_CLOUD_FAILED_CARDS = 5222;
	public static final int EVENT_CLICK_TO_VIEW_COLLEAGUE_HAVE_PERMISSION = 5219;
	public static final int EVENT_CLICK_TO_VIEW_CORP_CARD_SHARE_LIST_ACTIVITY = 5239;
	public static final int EVENT_CLICK_TO_VIEW_MYCARD_INFO = 5233;
	public static final int EVENT_CLICK_TO_VIEW_NOTE_IMAGE = 5227;
	public static final int EVENT_CLICK_TO_VIEW_NOTE_TEXT = 5228;
	public static final int EVENT_CLOUD_BEFER_RETURN_MANUAL_CHECK = 5171;
	public static final int EVENT_CLOUD_STATE_CHECKING = 5209;
	public static final int EVENT_CLOUD_STATE_FAILED = 5210;
	public static final int EVENT_CLOUD_STATE_SUCCESS = 5211;
	public static final int EVENT_DOWNLOAD_FAILED_ALL = 5163;
	public static final int EVENT_DOWNLOAD_FAILED_VCF = 5162;
	public static final int EVENT_DP_5D_ADD_HEAD_PAGE = 4270;
	/**
	 * 4300 is 0x10CC and is stored as CC 10 00 00.
	 */
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_1 = 4300;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_1B = 4320;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_1C = 4330;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_1D = 4310;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_2 = 4350;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_2F = 4370;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_2G = 4380;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_3G = 4390;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_4A = 4400;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_4D = 4410;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_5A = 4420;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6A_TIP = 4430;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6C_TIP = 4450;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6D_TIP = 4460;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6F_TIP = 4480;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6I_TIP = 4470;
	public static final int EVENT_DP_5D_AUTH_CARD_4_2_6J_TIP = 4490;
	public static final int EVENT_DP_5D_CREATED_PAGE = 4260;
	public static final int EVENT_DP_5D_GUIDE_VIDEO_ABORT_PLAY = 4211;
	public static final int EVENT_DP_5D_GUIDE_VIDEO_START_PLAY = 4210;
	public static final int EVENT_DP_5D_LANDSCAPE = 3400;
	public static final int EVENT_DP_5D_LIBRARY = 4700;
	public static final int EVENT_DP_CARDVIEW = 3305;
	public static final int EVENT_DP_CARDVIEW_CLOSE_5D_WINDOW = 3300;
	public static final int EVENT_DP_CREATE_ACCOUNT = 3211;
	public static final int EVENT_DP_FAIL_ALREADY_BINDED = 3209;
	public static final int EVENT_DP_FAIL_ALREADY_USER = 3210;
	public static final int EVENT_DP_FAIL_BLUR = 3208;
	public static final int EVENT_DP_FAIL_NO_EMAIL = 3207;
	public static final int EVENT_DP_GUIDE_PAGE_TO_UNREGISTERED = 4010;
	public static final int EVENT_DP_HYPERCARD = 3000;
	public static final int EVENT_DP_HYPERCARD_SAVE_WINDOW = 3100;
	public static final int EVENT_DP_SNS_PAGE = 4100;
	public static final int EVENT_DP_TEMPLATE = 3200;
	public static final int EVENT_DP_TEMPLATE_FILL_CONTENT = 3201;
	public static final int EVENT_DP_TEMPLATE_PREVIEW = 3203;
	/**
	 * 5164 is 0x142C and is stored as 2C 14 00 00.
	 */
	public static final int EVENT_EDITACTIVITY2_FROM_EXCHANGE = 5164;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM = 5114;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_ADDRESS = 5118;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_ANNIVERSARY = 5144;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_BIRTHDAY = 5143;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_COMPANY = 5142;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_EMAIL = 5141;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_EVENT = 5121;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_FAX = 5140;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_IM = 5119;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_MOBILE = 5138;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_NICK = 5122;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_PHONE = 5139;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_SNS = 5120;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_WEB = 5117;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CAPTURE = 5125;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CHOOSE_AVATAR_FROM_GALLERY = 5126;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CUT_FROM_CARD = 5127;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_DELETE_AVATAR = 5129;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CHOOSE_ACCOUNTS = 5116;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CHOOSE_GROUPS = 5115;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CLOUD_CHECK = 5112;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_BACK_SIDE_IMAGE_YES = 5128;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_CARD = 5113;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_CARD_YES = 5123;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_MODIFY_OR_ADD_BACK_SIDE_IMAGE_DELETE_CARD_IMAGE = 5124;
	public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_SAVE_CARD = 5111;
	public static final int EVENT_EXCHANGERESULTACTIVITY_BACK_PRESS = 5103;
	public static final int EVENT_EXCHANGERESULTACTIVITY_EXIST_USER = 5149;
	public static final int EVENT_EXCHANGERESULTACTIVITY_REQUEST_SAVE = 5150;
	public static final int EVENT_EXCHANGERESULTACTIVITY_SAVE = 5151;
	public static final int EVENT_EXCHANGERESULTACTIVITY_SAVE_CARD = 5104;
	public static final int EVENT_FAST_BIND_SUCCESS = 5167;
	public static final int EVENT_GUIDECREATEMYCARDFRAGMENT_CLICK_ON_CAPTURE_MYCARD = 5080;
	public static final int EVENT_GUIDECREATEMYCARDFRAGMENT_CLICK_ON_INPUT_MYCARD_MANUALLY = 5081;
	public static final int EVENT_LOCATION_GPS = 5177;
	public static final int EVENT_LOCATION_NET = 5176;
	public static final int EVENT_LOCATION_NET_AND_GPS = 5178;
	public static final int EVENT_LOCATION_NO_NET_AND_GPS = 5179;
	public static final int EVENT_LOGINACCOUNTFRAGMENT_CLICK_FEATURES = 5039;
	public static final int EVENT_LOGINACCOUNTFRAGMENT_FORGOT_PASSWORD_USE_EMAIL = 5038;
	public static final int EVENT_LOGINACCOUNTFRAGMENT_FORGOT_PASSWORD_USE_PHONE_NUMBER = 5037;
	public static final int EVENT_LOGINACCOUNTFRAGMENT_LOG_IN = 5040;
	/**
	 * 5147 is 0x141B and is stored as 1B 14 00 00.
	 */
	public static final int EVENT_LOGINACTIVITY_FROM_CYTATIA_HAVEMYCARD = 5147;
	public static final int EVENT_LOGINACTIVITY_FROM_CYTATIA_NOT_HAVEMYCARD = 5148;
	public static final int EVENT_LONG_CLICK_TO_DELETE_NOTE = 5229;
	public static final int EVENT_MENU_EDIT = 5212;
	public static final int EVENT_MENU_SAVE_IMAGE_NOTES = 5232;
	public static final int EVENT_MENU_SAVE_TEXT_NOTES = 5231;
	public static final int EVENT_MENU_SAVE_TO_LOCAL = 5215;
	public static final int EVENT_MENU_SHARE_TO_COLLEAGUES = 5214;
	public static final int EVENT_MENU_SHARE_TO_COMPANY = 5213;
	public static final int EVENT_MULTIMEDIACARDEDITFTAGMENT_DETAILS_TAB_WEB = 5082;
	public static final int EVENT_MV_CARDVIEW_SLIDE_INFO = 3303;
	public static final int EVENT_MV_CARDVIEW_SLIDE_NOTE = 3304;
	public static final int EVENT_MV_CARDVIEW_SLIDE_PHOTO = 3302;
	public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE = 5094;
	public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE_CAPTURE = 5095;
	public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE_CHOOSE_AVATAR_FROM_GALLERY = 5096;
	public static final int EVENT_MYCARDACTIVITY_CLICK_ON_CARD_TO_DETAIL = 5093;
	public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_QRCODE = 5083;
	public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_RECAPTYRE = 5086;
	public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_SHARE = 5084;
	public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_UPDATE_SETTING = 5087;
	public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_VERIFY = 5085;
	public static final int EVENT_MYCARDTIPSFRAGMENT_CLICK_ON_ADD_HYPER = 5097;
	public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_CAPTURE_TIPS = 5091;
	public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_CONTACT_SUPPORT = 5088;
	public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_INPUT_MYCARD_MANUALLY = 5092;
	public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_RECAPTURE_MYCARD = 5090;
	public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_RECREATE_MYCARD = 5089;
	public static final int EVENT_NEARBYFRAGMENT_AGREE_EXCHANGE = 5159;
	public static final int EVENT_NEARBYFRAGMENT_EXCHANGE_SUCCESS_RECEIVE = 5160;
	public static final int EVENT_NEARBYFRAGMENT_EXCHANGE_SUCCESS_REQUEST = 5161;
	public static final int EVENT_NEARBYFRAGMENT_FIND_TOUCH_DOWN = 5156;
	public static final int EVENT_NEARBYFRAGMENT_FIND_TOUCH_UP = 5157;
	public static final int EVENT_NEARBYFRAGMENT_REQUEST_EXCHANGE = 5158;
	public static final int EVENT_NEARBY_MYCARD_NOT_UPLOAD = 5185;
	public static final int EVENT_NEARBY_NETWORK_2G = 5172;
	public static final int EVENT_NEARBY_NETWORK_3G = 5173;
	public static final int EVENT_NEARBY_NETWORK_WIFI = 5174;
	public static final int EVENT_NEARBY_NO_NETWORK = 5175;
	public static final int EVENT_NEARBY_OUTTIME = 5186;
	public static final int EVENT_NEARBY_QUIT_HAS_REQUEST = 5180;
	public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE = 5022;
	public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE_VIA_CAPTURE = 5024;
	public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE_VIA_GALLERY = 5137;
	public static final int EVENT_NOTEFRAGMENT_ADD_TEXT_NOTE = 5020;
	public static final int EVENT_NOTEFRAGMENT_ADD_VOICE_NOTE = 5021;
	public static final int EVENT_NOTEFRAGMENT_DELETE_NOTE = 5023;
	public static final int EVENT_NOTEFRAGMENT_PLAY_VOICE_NOTE = 5028;
	public static final int EVENT_NOTEFRAGMENT_STOP_VOICE_NOTE = 5027;
	public static final int EVENT_NOTEFRAGMENT_VIEW_IMAGE_NOTE = 5026;
	public static final int EVENT_NOTEFRAGMENT_VIEW_TEXT_NOTE = 5025;
	public static final int EVENT_NOTIFICATION_CYTATIA_SAVE_NEARBY = 5184;
	public static final int EVENT_NOTIFICATION_CYTATIA_SAVE_QR = 5183;
	public static final int EVENT_NOTIFICATION_EXCHANGE_MESSAGE_NEARBY = 5166;
	public static final int EVENT_NOTIFICATION_EXCHANGE_MESSAGE_QR = 5165;
	/**
	 * 4342 is 0x10F6 and is stored as F6 10 00 00.
	 */
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A1_TRUE = 4342;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A2_FALSE = 4344;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A2_TRUE = 4343;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION = 4345;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION_1 = 4340;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION_2 = 4341;
	public static final int EVENT_OC_5D_AUTH_CARD_4_2_2B_MODIFY_COUNTRY_CODE = 4360;
	public static final int EVENT_OC_5D_HEAD_ADDED = 4272;
	public static final int EVENT_OC_5D_IMPORT_INFO_FROM_LINKEDIN_SET_HEAD = 4031;
	public static final int EVENT_OC_CARD_BACKIMAGE_ADDED = 4900;
	public static final int EVENT_OC_NOTE_EDITED = 4800;
	public static final int EVENT_OC_ONE_CARD_RECOGNIZED_BY_CAPTURE = 4600;
	public static final int EVENT_OC_ONE_CARD_RECOGNIZED_BY_SELECT = 4601;
	public static final int EVENT_OC_SNS_ADD_BY_HAND_BINDED = 4110;
	public static final int EVENT_OC_SNS_FACEBOOK_BINDED = 4102;
	public static final int EVENT_OC_SNS_GOOGLEPLUS_BINDED = 4114;
	public static final int EVENT_OC_SNS_LINKEDIN_BINDED = 4108;
	public static final int EVENT_OC_SNS_SET_HEAD = 4111;
	public static final int EVENT_OC_SNS_TWITTER_BINDED = 4104;
	public static final int EVENT_OC_SNS_WEIBO_BINDED = 4106;
	public static final int EVENT_PULL_DOWN_TO_REFRESH_ALL_NOTES = 5226;
	public static final int EVENT_PULL_UP_TO_REFRESH_ALL_NOTES = 5225;
	public static final int EVENT_QREXCHANGEACTIVITY_CAPTURE_MY_CARD_VIA_ARCODE = 5105;
	public static final int EVENT_QREXCHANGEACTIVITY_CAPTURE_QRCODE = 5106;
	public static final int EVENT_QREXCHANGEACTIVITY_COVERDIALGO_CANCEL = 5154;
	public static final int EVENT_QREXCHANGEACTIVITY_COVERDIALGO_COVER = 5155;
	public static final int EVENT_QREXCHANGEACTIVITY_EXCHANGEDIALGO_CANCEL = 5153;
	public static final int EVENT_QREXCHANGEACTIVITY_EXCHANGEDIALGO_SAVE = 5152;
	public static final int EVENT_QREXCHANGEACTIVITY_HEAD_ADDED = 5107;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_CHECK_VCODE = 5133;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_ON_AGREE = 5130;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_ON_CHOOSE_COUNTRY = 5132;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_RESEND_SMS = 5134;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_SEND_ACTIVATION_EMAIL = 5136;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_SEND_VERIFICATION_CODE = 5131;
	public static final int EVENT_REGISTERACCOUNTACTIVITY_SMS_REGISTER_COMMIT = 5135;
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_EMAIL = 5098;
	/**
	 * This entry sits among 4-digit ids but uses 100091, 0x000186FB, stored as FB 86 01 00.
	 */
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_KAKAO = 100091;
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_NFC = 5101;
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_QR_CODE = 5099;
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_WECHAT = 5100;
	public static final int EVENT_SHARECARDFRAGMENT_SHARE_VIA_OTHER = 5102;
	public static final int EVENT_SHOW_CLOUD_CHECK_TIPS = 5000;
	/**
	 * 5190 is 0x1446 and is stored as 46 14 00 00.
	 */
	public static final int EVENT_SPLASHACTIVITY_SHOW_SPLASH_ACTIVITY = 5190;
}
