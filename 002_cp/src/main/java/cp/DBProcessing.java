/*
 * Runs the pending file tasks stored in the database: each task either moves a file or extracts a
 * named entry from a zip archive to a target path, and then the pending count on the task's assay
 * or study group is updated. main takes a lock on the log file and calls listPendingTasks, which
 * opens the shared session, reads all tasks sorted by batch, source and type, and hands each group
 * to updateProcess. updateProcess sends a single move task to moveFile and an archive's group to
 * processZipFiles. Both call modifyAssay and then deletePendingTask for each task, each in its own
 * transaction on the one static session, while static counters collect the totals printed at the
 * end.
 */
package cp;

import assays.hibernate.AssayPendingTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Process Pending Tasks Folder
 *
 */
public class DBProcessing {
  /**
   * Installation root taken from the first argument; HibernateSessionFactory reads the WEB-INF
   * files below it.
   */
  public static String CH_path = "";
  private static Logger log = Logger.getLogger("simple");

  /**
   * Indexed by the result codes that moveFile and processZipFiles print and log: 0 success, 3
   * missing source, 4 missing archive, 5 no matching entry, 6 and 8 target directory not made, 9
   * rename refused.
   */
  private static String[] errorMessage = {
    "Done",
    "can not create directory",
    "pathName is NULL",
    "do not exist fromFile",
    "do not exist zipFile",
    "zipFile has not unzipFileName entry",
    "do not exist any sybpath of zipFile",
    "unknown error",
    "do not exist any sybpath of toFile",
    "can not remove file"};

  /**
   * Static totals shared across all groups: tasks finished by a success in moveFile or
   * processZipFiles, and deletePendingTask calls.
   */
  private static int pendingCountOK = 0;
  private static int pendingCountDelete = 0;
  public static boolean clean = false; //also delete pending tasks that fail

  public static void main(String[] args) {
	// At least one argument is needed, and the optional second one must be exactly -clean.
	CH_path = args[0];
	if ((args.length > 1) && args[1].equals("-clean")) {
		clean = true;
	}
    try {
      FileAppender fa = (FileAppender) log.getAppender("test");
      File log_file = new File("CopyFiles.log");
      try {
        // Mode "rw" creates the log file if it is absent and gives a channel that can hold an
        // exclusive lock.
        FileChannel channel = new RandomAccessFile( log_file, "rw" ).getChannel();
        try {
          // only one instance runs at a time
          FileLock lock = channel.tryLock();
          // A null lock means another process holds it, so this run does nothing; if this JVM
          // already holds it, OverlappingFileLockException is thrown instead.
          if( lock != null ) {
            System.out.println("Log file: " + log_file.getName());
            listPendingTasks();
            lock.release();
          }
          channel.close();
        }
        catch( OverlappingFileLockException e ) {
          e.printStackTrace();
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
  	  System.out.println(e.getMessage());
      e.printStackTrace();
    }
  }

  //SQL query to list COPY FILES
  private static void listPendingTasks() {
    // pt holds the tasks of the open archive group and cnt counts them; currentZipFile "zip" means
    // no group is open, and currentBatchId is the batch of the open group.
    Vector pt = new Vector();
    String currentZipFile = "zip";
    String currentBatchId = null;
    
    int pendingCountAll = 0;
    int cnt = 0;
    try
    {
    	sf = new HibernateSessionFactory();
    	session = sf.getSession(CH_path);
      System.out.println("Session assay OK");
      Date d1 = new Date();
      String date = d1.toString();
      log.info("COPY FILES date: "+date);
      // Sorting by batchId, fromFile and then taskType keeps the extracts of one batch from one
      // archive adjacent and in entry order, which processZipFiles relies on; two batches of one
      // archive are two groups.
      List tasks = session.createQuery("select h from PendingTask as h order by h.batchId, h.fromFile,h.taskType").list();
      for (Iterator iter = tasks.iterator(); iter.hasNext();) { //by import batchId, fromFile, taskType
        pendingCountAll++;
        AssayPendingTask element = (AssayPendingTask) iter.next();
        String fromFileName = pathLinux(element.getFromFile());
        // A positive taskType marks an extraction whose value is the 1-based position of the entry
        // in the archive fromFile; zero or less marks a plain move.
        if (element.getTaskType() > 0) {
          // A different archive or batch ends the open group: flush it, then start a new group
          // with this task.
          if ((!currentZipFile.equals(fromFileName) || !String.valueOf(element.getBatchId()).equals(currentBatchId))
              && !currentZipFile.equals("zip")) {
            updateProcess(currentZipFile, pt, true);
            cnt = 1;
            pt.clear();
            pt.add(element);
            currentZipFile = fromFileName;
          } else {
            pt.add(element);
            currentZipFile = fromFileName;
            cnt = cnt + 1;
          }
          currentBatchId = String.valueOf(element.getBatchId());
        } else {
          // A move task first flushes any open archive group and then runs alone as a one-element
          // group.
          if (!currentZipFile.equals("zip")) {
            updateProcess(currentZipFile, pt, true);
            cnt = 0;
            pt.clear();
            currentZipFile = "zip";
          }
          pt.add(element);
          updateProcess(fromFileName, pt, false);
          pt.clear();
        }
      }
      // Flushes the last archive group, which no later task closed.
      if (cnt > 0 && !currentZipFile.equals("zip")) {
        updateProcess(currentZipFile, pt, true);
        cnt = 0;
        pt.clear();
      }
      System.out.println("\n#################RESULTS#################");
      System.out.println("Pending tasks - " + pendingCountAll);
      System.out.println("Pending tasks done - " + pendingCountOK);
      // Errors are everything not finished, so tasks left untouched because their archive is
      // missing are counted here too.
      System.out.println("Pending tasks with errors - " + (pendingCountAll - pendingCountOK));
      if (clean) {
    	  System.out.println("Pending tasks deleted - " + pendingCountDelete);
      }
      sf.closeAll();
    } catch (HibernateException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns the path unchanged; every task path passes through it.
   */
  private static String pathLinux(String pathWindows) {
    return pathWindows;
  }

  private static void deletePendingTask(AssayPendingTask deleteTask) {
    Transaction tx = null;
    try
    {
      // Each delete has its own transaction and is committed before the next task is handled.
      tx = session.beginTransaction();
      System.out.println( "Delete Pending Task " + deleteTask.getId());
      log.info( "Delete Task: " + deleteTask.getId());
      pendingCountDelete = pendingCountDelete + 1;
      session.delete(deleteTask);
      tx.commit();
    } catch (HibernateException e)
    {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  /** "AssayID n", or "StudyGroupID n" for a study group's task */
  private static String owner(AssayPendingTask pt) {
    return pt.getAssay() != null ? "AssayID " + pt.getAssay().getId() : "StudyGroupID " + pt.getStudyGroup().getId();
  }

  /**
   * Only changes the owner and marks it for update in the session; the caller's transaction
   * commits it.
   */
  private static void setPending(AssayPendingTask pt, int res) {
    if (pt.getAssay() != null) pt.getAssay().setPending(new Long(res));
    else pt.getStudyGroup().setPending(new Long(res));
    session.update(pt.getAssay() != null ? pt.getAssay() : pt.getStudyGroup());
  }

  /**
   * On success, pending drops by one and never goes below 0, e.g. 3 becomes 2; at 0 only a warning
   * is written. On failure, pending is set to -1, or to 0 when clean is set, since clean also
   * deletes the failed task. A study group's task (no assay) counts on its group the same way.
   */
  private static void modifyAssay(AssayPendingTask pt, boolean problem) {
    String owner = owner(pt);
    Transaction tx = null;
    try
    {
      tx = session.beginTransaction();
      // pv is read before the branch, but only the success path uses it.
      int pv = (pt.getAssay() != null ? pt.getAssay().getPending() : pt.getStudyGroup().getPending()).intValue();
      if (problem) {
		if (clean) {
			int res = 0;
			setPending(pt, res);
			System.out.println("INFO " + owner + " pending value is "+ res +"!");
			log.info(
				owner + " pending value is "+ res +"!");
		}
		else {
	        int res = -1;
	        setPending(pt, res);
	        System.out.println("WARN " + owner + " pending value is "+ res +"!");
	        log.warn(
	          owner + " pending value is "+ res +"!");
	      }
      }
      else  {
        if (pv > 0) {
          pv = pv - 1;
          setPending(pt, pv);
          System.out.println("Modify " + owner + " pending val decrease " + pv);
          log.info("Modify " + owner + " pending val decrease " + pv);
        } else {
          System.out.println("WARN " + owner + " pending value is 0!");
          log.warn(owner + " pending value is 0!");
        }
      }
      tx.commit();
    } catch (HibernateException e)
    {
      e.printStackTrace();
    }
  }

  private static void updateProcess(String fromFileName, Vector elements, boolean getFromZip) {
    // From listPendingTasks a move group holds one task, so its first element is the whole job;
    // archive groups pass the full vector on.
    AssayPendingTask pt = (AssayPendingTask) elements.elementAt(0);
    if (!getFromZip) {
      moveFile(fromFileName, pt);
    } else {
      processZipFiles(fromFileName, elements);
    }
  }

  /**
   * Returns 0 when dirPath already exists or it and all its missing ancestors were made, 1 when
   * any mkdir fails, and 2 for a null path. E.g. for /a/b/c with only /a present, the recursion
   * reaches /a and returns 0, then makes /a/b and /a/b/c on the way back.
   */
  private static int createDirectory(String dirPath) {
    int res = 0;
    if (dirPath == null) {
      return 2;
    }
    File dir = new File(dirPath);
    if (!dir.exists()) {
      res = createDirectory(dir.getParent());
      // A null parent deep in the recursion surfaces here as 1, not 2.
      if (res != 0) {
        return 1;
      }
      if (!dir.mkdir()) {
        return 1;
      }
    }
    return res;
  }

  private static void moveFile(String fromFileName, AssayPendingTask pt) {
    String toFileName = pathLinux(pt.getToFile());
    int res = 0;
    System.out.println("Move File from:"+fromFileName+" to:"+toFileName);
    File fromFile = new File(fromFileName);
    // Codes: 3 for a missing source, 8 when the target directory can't be made (also when toFile
    // has no parent), 9 when renameTo returns false.
    if (fromFile.exists()) {
      File toFile = new File(toFileName);
      res = createDirectory(toFile.getParent());
      if (res != 0) {
        res = 8;
      } else if (fromFile.renameTo(toFile)) {
        res = 0;
      } else {
        res = 9;
      }
    } else {
      res = 3;
    }
    System.out.println(res + "Result: " + errorMessage[res]);
    // Success lowers the owner's pending count and removes the task; failure marks the owner, and
    // clean also removes the task.
    if (res == 0) {
      modifyAssay(pt, false);
      deletePendingTask(pt);
      pendingCountOK++;
    } else {
      modifyAssay(pt, true);
	  if (clean) {
		  deletePendingTask(pt);
	   }
    }
    log.info(owner(pt) + " From file: " + fromFileName + " To file: " + toFileName);
    log.info("Result: " + errorMessage[res]);
  }

  private static void processZipFiles(String fromFileName, Vector elements) {
    File fromFile = new File(fromFileName);
    int res = 0;
    AssayPendingTask pt;
    // i indexes elements, cnt is the 1-based position of the current zip entry, and existTasks
    // turns false once the last task is handled.
    int i = 0, cnt = 1;
    boolean existTasks = true;

    // A missing archive only logs each task with code 4; no owner is changed and no task is
    // deleted, so the tasks stay pending.
    if (!fromFile.exists()) {
      res = 4;
      for (i = 0; i <= elements.size() - 1; i++) {
        pt = (AssayPendingTask) elements.elementAt(i);
        log.info(owner(pt) + " From file: " + fromFileName + " To file: " + pt.getToFile());
        log.info("Result: " + errorMessage[res]);
      }
    } else {
      try {
        byte[] buf = new byte[1024];

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(fromFileName));
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        pt = (AssayPendingTask) elements.elementAt(i);
        // Tasks are sorted by taskType, so each entry takes the tasks whose taskType equals its
        // position. E.g. tasks of types 1 and 3 in a three-entry archive are handled at the first
        // and third entries, and none at the second.
        while (zipEntry != null) {
          //for each entry to be extracted
          while (pt.getTaskType() == cnt && existTasks) {
            // The task's attribute1 must name the entry at that position; otherwise the task fails
            // with 5.
            if (pt.getAttribute1().equals(zipEntry.getName())) {
              String toFileName = pathLinux(pt.getToFile());
              File toFile = new File(toFileName);
              res = createDirectory(toFile.getParent());
              if (res == 0) {
                FileOutputStream fileOutputStream = new FileOutputStream(toFileName);
                int n;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // only this entry is copied.
                while ((n = zipInputStream.read(buf, 0, 1024)) > -1) {
                  fileOutputStream.write(buf, 0, n);
                }
                fileOutputStream.close();
                res = 0;
              } else {
                res = 6;
              }
            } else {
              res = 5;
            }
            // On the last task i stays put and existTasks ends the inner loop, so the read at the
            // loop's end just reloads the same task.
            if (i < elements.size() - 1) {
              i = i + 1;
            } else {
              existTasks = false;
            }
            if (res == 0) {
              modifyAssay(pt, false);
              deletePendingTask(pt);
              pendingCountOK++;
            } else {
              modifyAssay(pt, true);
			  if (clean) {
				  deletePendingTask(pt);
			  }
            }
            log.info(owner(pt) + " From file: " + fromFileName + " To file: " + pt.getToFile());
            log.info("Result: " + errorMessage[res]);
            pt = (AssayPendingTask) elements.elementAt(i);
          }
          cnt = cnt + 1;
          // closeEntry skips any unread bytes of this entry before moving on to the next one.
          zipInputStream.closeEntry();
          zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
        // Tasks left after the last entry whose taskType is beyond cnt are logged with 5 but
        // neither updated nor deleted.
        for (; i <= elements.size() - 1; i++) {
          pt = (AssayPendingTask) elements.elementAt(i);
          if (pt.getTaskType() > cnt) {
            res = 5;
            log.info(owner(pt) + " From file: " + fromFileName + " To file: " + pt.getToFile());
            log.info("Result: " + errorMessage[res]);
          }
        }
      } catch (Exception e) {
        // An exception ends the whole group; tasks not yet reached are left as they are.
        e.printStackTrace();
        System.out.println(e.getMessage());
      }
    }
  }
  
	/**
	 * Set in listPendingTasks; session carries every task delete and owner update.
	 */
	private static HibernateSessionFactory sf;
    public static Session session;

}
