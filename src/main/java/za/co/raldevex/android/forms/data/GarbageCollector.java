/*
 * Deletes private files and databases that no form, submission or resource still references, then
 * hands over to a SQL cleaner for the forms database. A static collect call starts one run on its
 * own scheduled thread, and each tick calls advance, which runs the task for the current State and
 * moves to the next state only when that task reports it has finished. Each task checks a 500 ms
 * budget and keeps its progress in fields (candidate sets and snapshots), so an interrupted task
 * resumes on the next tick. Candidates are gathered first, names still referenced are struck off
 * during enumeration, and only what remains is deleted.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.sql.FormsSqlGarbageCollector;
import za.co.raldevex.android.forms.data.sql.ReferenceDataSqlHelper;
import za.co.raldevex.android.forms.net.SubmissionUploader;

// Class GarbageCollector cleans up stale app data (files, databases, etc).
// It runs in time-limited steps on a background executor.

public final class GarbageCollector
   {
   /**
    * Pause between the end of one step and the start of the next, as passed to
    * scheduleWithFixedDelay.
    */
   private static final long   DELAY_BETWEEN_STEPS_MILLIS  = 500L;
   /**
    * Budget for each step. Tasks check it after each unit of work, so a step can run over by the
    * length of one item.
    */
   private static final long   MAX_STEP_RUN_TIME_MILLIS    = 500L;
   /**
    * Submission files are collected only once their last modification is more than this many hours
    * old. 48 h is 172,800,000 ms, which still fits in the int product computed in
    * isCandidateFileForCollection.
    */
   private static final int    MIN_AGE_OF_DEAD_SUBMISSION_XML_HOURS = 48;

// ============================================================
// static fields
// ============================================================

   private static GarbageCollector runningInstance;

// ============================================================
// fields
// ============================================================

   private ScheduledExecutorService executor;
   /**
    * Handle of the repeating task; advance cancels it to stop the ticks.
    */
   private ScheduledFuture<?>       future;
   private State                    state;
   /**
    * Sum of the time spent inside steps, without the delays. For example, six 100 ms steps give
    * 600 ms, while the wall time is about 3100 ms once the five 500 ms pauses are added.
    */
   private long                     runningTimeMillis;
   /**
    * Wall-clock start of the run, set in start and read when the run completes.
    */
   private long                     startTimeMillis;
   /**
    * Application context taken in collect; used for file, database and logging calls.
    */
   private Context                  context;

   /**
    * Forms and submissions still to be enumerated. Each item is removed once processed, so a
    * resumed step picks up where it stopped. Both are null until the first ENUMERATING_FORM_STORE
    * step fills them.
    */
   private Set<Form>       formsSnapshot;
   private Set<Submission> submissionsSnapshot;
   /**
    * Resources still to be enumerated, drained the same way during ENUMERATING_RESOURCE_STORE.
    */
   private Set<Resource>   resourcesSnapshot;

   /**
    * Names of files that may be deleted. Enumeration removes every name still referenced, and
    * REMOVING_FILES deletes whatever is left.
    */
   private Set<String>           filesForCollection;
   /**
    * Database names that may be deleted; resource enumeration prunes the set and
    * REMOVING_DATABASES empties it.
    */
   private Set<String>           databasesForCollection;
   /**
    * Created on the first CLEANING_FORMS_DATABASE step and kept, so later ticks continue the same
    * SQL cleanup.
    */
   private FormsSqlGarbageCollector formsSqlCollector;

// ============================================================
// construction and startup
// ============================================================

   private GarbageCollector(Context context)
   {
      this.context  = context;
      // One thread runs every step in order, so steps never overlap and can share the progress
      // fields without locking.
      this.executor = Executors.newSingleThreadScheduledExecutor();
   }// constructor

   /**
    * Starts a run unless the context is null or a run is already active; in either case the call
    * does nothing. It is synchronized so two callers can't both create an instance.
    */
   public static synchronized void collect(Context context)
   {
      if((context != null) && (runningInstance == null))
      {
         // Get application context to make sure things don't get killed before we're done
         Context appContext = context.getApplicationContext();
         if(appContext != null)
         {
            // Assigned before start, so the first tick, which calls runningInstance.advance, finds
            // the instance set.
            runningInstance = new GarbageCollector(appContext);
            runningInstance.start();
         }//if
      }//if
   }//method

   private void start()
   {
      // Refuses to schedule a second time while the repeating task is still live.
      if((future != null) && !future.isDone())
         FormsLog.logErrorLocally("GarbageCollector", "start", "Can't start an already running collection.");
      else
      {
         // Resets the timing and the state machine before the first tick.
         runningTimeMillis = 0;
         startTimeMillis   = System.currentTimeMillis();
         state             = State.PREPARING;

         // The first tick runs at once, and each later tick starts 500 ms after the previous one
         // finishes, so a slow step delays the next one rather than overlapping it.
         future = executor.scheduleWithFixedDelay
         (
            new Runnable()
            {
                  public void run()
                  {
                     runningInstance.advance();
                  }//method
            },
            0, DELAY_BETWEEN_STEPS_MILLIS, TimeUnit.MILLISECONDS
         );
      }//if
   }//method

// ============================================================
// collection logic
// ============================================================

   private void advance()
   {
      // Runs one step, adds its duration to runningTimeMillis, and returns early while the machine
      // is unfinished so the ticks continue. On completion it logs the wall and active times. On
      // any exception it logs the error. Both paths fall through to stop the run.
      try
      {
         long  stepStartMillis = System.currentTimeMillis();
         boolean complete      = this.runTaskForState(stepStartMillis);
         runningTimeMillis    += (System.currentTimeMillis() - stepStartMillis);

         if(!complete)
            return;

         long wallTimeMillis = (System.currentTimeMillis() - startTimeMillis);
         FormsLog.logInfo
         (
            "GarbageCollector",
            "Collection completed after " + Long.toString(wallTimeMillis) + "ms, " +
                "active running time was " + Long.toString(runningTimeMillis) + "ms."
         );
      }//try
      catch(Exception e)
      { FormsLog.logError(this.context, "GarbageCollector", "advance", e); }

      // Reached on completion or after an exception. The executor is shut down so that its thread
      // ends; clearing runningInstance lets collect start a new run.
      future.cancel(false);
      executor.shutdown();
      runningInstance = null;
   }//method

   /**
    * Moves to the next state only when the current task returns true, and the new state's task
    * runs on the following tick, not in this one. Only CLEANING_FORMS_DATABASE, or an unknown
    * state, can return true and end the run.
    */
   private boolean runTaskForState(long startMillis)
   {
      boolean complete = false;

      FormsLog.logInfo("GarbageCollector", "Starting step for state " + state);
      switch(state)
      {
         case PREPARING:
            if(prepareForCollection(startMillis))
               state = State.ENUMERATING_FORM_STORE;
            break;
         case ENUMERATING_FORM_STORE:
            if(enumerateFormStore(startMillis))
               state = State.ENUMERATING_RESOURCE_STORE;
            break;
         case ENUMERATING_RESOURCE_STORE:
            if(enumerateResourceStore(startMillis))
               state = State.REMOVING_FILES;
            break;
         case REMOVING_FILES:
            if(removeFiles(startMillis))
               state = State.REMOVING_DATABASES;
            break;
         case REMOVING_DATABASES:
            if(removeDatabases(startMillis))
               state = State.CLEANING_FORMS_DATABASE;
            break;
         case CLEANING_FORMS_DATABASE:
            complete = cleanFormsDatabase(startMillis);
            break;
         default:
            FormsLog.logErrorLocally("GarbageCollector", "runTaskForState", "Unrecognized state: " + state);
            complete = true;
            break;
      }//switch

      return complete;
   }//method

// ============================================================
// state: PREPARING
// ============================================================

   // During PREPARING, we make a list of all files and databases that are eligible for collection
   // at the end, so that during form enumeration this code can remove files and databases according
   // to whether they're referenced or not.
   private boolean prepareForCollection(long startMillis)
   {
      // If listing files uses up the budget, databases are left for the next tick. Running this
      // again is harmless because prepareFilesForCollection does nothing once its set exists.
      boolean complete = true;

      prepareFilesForCollection();
      if(stepTimeHasExpired(startMillis))
         complete = false;
      else
      {
         prepareDatabasesForCollection();
         logStepComplete(startMillis);
      }

      return complete;
   }//method

   private void prepareFilesForCollection()
   {
      // The null guard makes the listing happen once per collection even when PREPARING repeats.
      if(this.filesForCollection == null)
      {
         this.filesForCollection = new HashSet<String>();

         for(String file : this.context.fileList())
            if(this.isCandidateFileForCollection(file))
               this.filesForCollection.add(file);
      }//if
   }//method

   /**
    * Files whose names start with the answer or resource prefix are candidates. Files with the
    * submission prefix are candidates only when last modified more than 48 hours ago, and every
    * other file is kept. For example, a submission file modified 10 hours ago is skipped, while
    * one modified 50 hours ago is listed.
    */
   private boolean isCandidateFileForCollection(String filename)
   {
      boolean candidate = true;

      if(filename.startsWith(ExternalFileAnswer.ANSWER_FILE_PREFIX))
      { }// do nothing
      else if(filename.startsWith(Resource.RESOURCE_FILE_PREFIX))
      { }// do nothing
      else if(filename.startsWith(SubmissionUploader.SUBMISSION_FILE_PREFIX))
      {
         File file = this.context.getFileStreamPath(filename);
         if((System.currentTimeMillis() - file.lastModified()) <= (1000 * 60 * 60 * MIN_AGE_OF_DEAD_SUBMISSION_XML_HOURS))
            candidate = false;
      }//if
      else
         candidate = false;

      return candidate;
   }//method

   private void prepareDatabasesForCollection()
   {
      if(this.databasesForCollection == null)
      {
         this.databasesForCollection = new HashSet<String>();

         for(String database : this.context.databaseList())
            if(this.isCandidateDatabaseForCollection(database))
               this.databasesForCollection.add(database);
      }//if
   }//method

   /**
    * Only databases named with the reference-data prefix are candidates; all others are kept.
    */
   private boolean isCandidateDatabaseForCollection(String database)
   {
      boolean candidate = false;
      if(database.startsWith(ReferenceDataSqlHelper.REFERENCE_DATABASE_PREFIX))
         candidate = true;
      return candidate;
   }//method

// ============================================================
// state: ENUMERATING_FORM_STORE
// ============================================================

   private boolean enumerateFormStore(long startMillis)
   {
      // Works through forms first and turns to submissions only once the form snapshot is empty,
      // checking the budget after each item. It returns true only when both snapshots are empty.
      // The break after the inner loop leaves the outer loop too, whether the submissions ran out
      // or the time did.
      boolean complete = false;

      // Taking the snapshot can itself use up the budget, in which case enumeration starts on the
      // next tick.
      this.snapshotFormStore();
      if(!stepTimeHasExpired(startMillis))
      {
         do
         {
            if(this.formsSnapshot.isEmpty())
            {
               do
               {
                  if(this.submissionsSnapshot.isEmpty())
                  {
                     complete = true;
                     logStepComplete(startMillis);
                     break;
                  }//if

                  Submission s = this.submissionsSnapshot.iterator().next();
                  this.enumerateSubmission(s);
                  this.submissionsSnapshot.remove(s);
               } while(!stepTimeHasExpired(startMillis));

               break;
            }//if

            Form f = this.formsSnapshot.iterator().next();
            this.enumerateForm(f);
            this.formsSnapshot.remove(f);
         } while(!stepTimeHasExpired(startMillis));
      }//if

      return complete;
   }//method

   private void snapshotFormStore()
   {
      // Both sets are handed to FormStore to fill on the first call only; later ticks reuse the
      // shrinking sets instead of taking a fresh snapshot.
      if((this.formsSnapshot == null) || (this.submissionsSnapshot == null))
      {
         this.formsSnapshot       = new HashSet<Form>();
         this.submissionsSnapshot = new HashSet<Submission>();
         FormStore.getInstance().snapshotFormsAndSubmissions(this.formsSnapshot, this.submissionsSnapshot);
      }//if
   }//method

   /**
    * Only a form's initial answers are checked for file references; a form without them protects
    * nothing.
    */
   private void enumerateForm(Form form)
   {
      InitialAnswers initialAnswers = form.getInitialAnswers();
      if(initialAnswers != null)
         this.enumerateAnswers(initialAnswers.getAnswers().values());
   }//method

   /**
    * An answer that is a path inside the app's files directory protects the file of that name. For
    * example, an answer of filesDir + "/photo1.jpg" removes "photo1.jpg" from the candidates.
    * Other answers and nulls are ignored. Only the last path segment is compared, because fileList
    * yields bare names.
    */
   private void enumerateAnswers(Collection<String> answers)
   {
      String filesDir = this.context.getFilesDir().toString();
      for(String s : answers)
         if((s != null) && s.startsWith(filesDir))
         {
            String name = new File(s).getName();
            filesForCollection.remove(name);
         }//if
   }//method

   /**
    * A submission protects the files named by its answer file paths.
    */
   private void enumerateSubmission(Submission submission)
   {
      this.enumerateAnswers(submission.getAnswerFilePathsByIdentifier().values());
   }//method

// ============================================================
// state: ENUMERATING_RESOURCE_STORE
// ============================================================

   private boolean enumerateResourceStore(long startMillis)
   {
      // Same pattern as enumerateFormStore with a single snapshot: one resource per iteration, the
      // budget checked after each, and true only when none remain.
      boolean complete = false;

      this.snapshotResourceStore();
      if(!stepTimeHasExpired(startMillis))
      {
         do
         {
            if(resourcesSnapshot.isEmpty())
            {
               complete = true;
               logStepComplete(startMillis);
               break;
            }//if

            Resource r = this.resourcesSnapshot.iterator().next();
            this.enumerateResource(r);
            this.resourcesSnapshot.remove(r);
         } while(!stepTimeHasExpired(startMillis));
      }//if

      return complete;
   }//method

   private void snapshotResourceStore()
   {
      // Filled once from ResourceStore; later ticks drain the same set.
      if(this.resourcesSnapshot == null)
      {
         this.resourcesSnapshot = new HashSet<Resource>();
         ResourceStore.getInstance().snapshotResources(this.resourcesSnapshot);
      }//if
   }//method

   private void enumerateResource(Resource resource)
   {
      // -- Remove all filenames with Resource referencing them.
      if(resource != null)
      {
         Collection<String> filePaths = resource.getAllFilePaths();
         if(filePaths != null)
            this.enumerateFilePaths(filePaths);

         // Database names are matched by prefix in enumerateDatabaseNames, unlike files, which are
         // matched by exact name.
         Collection<String> databaseNames = resource.getAllDatabaseNames();
         if(databaseNames != null)
            this.enumerateDatabaseNames(databaseNames);
      }//if
   }//method

   private void enumerateFilePaths(Collection<String> filePaths)
   {
      for(String s : filePaths)
      {
         // Only the file name is used, so a path in any directory protects the private file with
         // that name.
         File file = new File(s);
         String name = file.getName();
         this.filesForCollection.remove(name);
      }//for
   }//method

   private void enumerateDatabaseNames(Collection<String> databaseNames)
   {
      // Matches are collected first and removed after the loops, because removing from
      // databasesForCollection while iterating over it would break the iteration. Any candidate
      // whose name starts with a referenced name is kept; for example, a reference name "x" keeps
      // both "x" and "x-journal".
      Collection<String> activeDatabases = new HashSet<String>();
      for(String databasePendingCollection : this.databasesForCollection)
         for(String databaseName : databaseNames)
            if(databasePendingCollection.startsWith(databaseName))
               activeDatabases.add(databasePendingCollection);

      this.databasesForCollection.removeAll(activeDatabases);
   }//method

// ============================================================
// state: REMOVING_FILES
// ============================================================

   private boolean removeFiles(long startMillis)
   {
      // Deletes one file and then checks the budget, so each tick deletes at least one file. The
      // name is dropped from the set even when deletion fails, so a file that fails is not
      // retried.
      boolean complete = false;

      while(!filesForCollection.isEmpty())
      {
         String file = this.filesForCollection.iterator().next();
         this.removeFile(file);
         this.filesForCollection.remove(file);

         if(stepTimeHasExpired(startMillis))
            return complete;
      }//while

      complete = true;
      logStepComplete(startMillis);

      return complete;
   }//method

   private void removeFile(String file)
   {
      try
      {
         // Deletes the private copy; a false result is only logged.
         if(!this.context.deleteFile(file))
            FormsLog.logInfo("GarbageCollector", "Failed to remove file '" + file + "'");

         // A file of the same name in the external storage directory from Utils is also deleted if
         // it exists. Exceptions are caught here so the loop in removeFiles goes on to the next
         // name.
         File publicFile = new File(Utils.getDeviceMagicExternalStorageDirectory(), file);
         if((publicFile.exists()) && !publicFile.delete())
            FormsLog.logInfo("GarbageCollector", "Failed to remove public file '" + publicFile + "'");
      }//try
      catch(Exception e)
      { FormsLog.logErrorLocally("GarbageCollector", "removeFile", e); }
   }//method

// ============================================================
// stage: REMOVING_DATABASES
// ============================================================

   private boolean removeDatabases(long startMillis)
   {
      // Same loop as removeFiles: at least one database per tick, and each name is dropped whether
      // or not deletion succeeded.
      boolean complete = false;
      while(!this.databasesForCollection.isEmpty())
      {
         String database = this.databasesForCollection.iterator().next();
         this.removeDatabase(database);
         this.databasesForCollection.remove(database);

         if(stepTimeHasExpired(startMillis))
            return complete;
      }//while

      complete = true;
      logStepComplete(startMillis);

      return complete;
   }//method

   private void removeDatabase(String database)
   {
      try
      {
         if(!this.context.deleteDatabase(database))
            FormsLog.logInfo("GarbageCollector", "Failed to remove database '" + database + "'");
      }//try
      catch(Exception e)
      { FormsLog.logErrorLocally("GarbageCollector", "removeDatabase", e); }
   }//method

// ============================================================
// stage: CLEANING_FORMS_DATABASE
// ============================================================

   private boolean cleanFormsDatabase(long startMillis)
   {
      // The SQL collector receives this step's start time and the 500 ms budget. It is asked again
      // on each tick until it returns true, which ends the whole run.
      boolean complete = false;

      if(this.formsSqlCollector == null)
         this.formsSqlCollector = FormStore.getInstance().createSqlGarbageCollector();

      if(this.formsSqlCollector.advance(startMillis, MAX_STEP_RUN_TIME_MILLIS))
      {
         logStepComplete(startMillis);
         complete = true;
      }//if
      else
         this.sqlStepTimeExpired(startMillis);

      return complete;
   }//method

// ============================================================
// helpers
// ============================================================

   private boolean stepTimeHasExpired(long startMillis)
   {
      // True once 500 ms or more have passed since the step began; for example, a step started at
      // t and checked at t+520 has expired. Each expiry is logged with the state name.
      boolean expired = false;

      long stepTime = (System.currentTimeMillis() - startMillis);
      if(stepTime >= MAX_STEP_RUN_TIME_MILLIS)
      {
         expired = true;
         FormsLog.logInfo
         (
            "GarbageCollector",
            "Step " + this.state + " running time " + Long.toString(stepTime) + "ms has exceeded max. Interrupting."
         );
      }//if

      return expired;
   }//method

   /**
    * Logging only; the decision to stop was made inside the SQL collector.
    */
   private void sqlStepTimeExpired(long startMillis)
   {
      long stepTime = (System.currentTimeMillis() - startMillis);

      FormsLog.logInfo
      (
         "GarbageCollector",
         "Step " + this.state + " running time " + Long.toString(stepTime) + "ms has exceeded max and was interrupted by SQL GC."
      );
   }//method

   private void logStepComplete(long startMillis)
   {
      long stepTime = (System.currentTimeMillis() - startMillis);
      FormsLog.logInfo
      (
         "GarbageCollector",
         "Step " + this.state + " completed in " + Long.toString(stepTime) + "ms"
      );
   }//method

// ============================================================
// inner enum
// ============================================================

   enum State
   {
      /**
       * This order matches the transitions in runTaskForState. A new state needs a case there, or
       * the run ends in the default branch.
       */
      PREPARING,
      ENUMERATING_FORM_STORE,
      ENUMERATING_RESOURCE_STORE,
      REMOVING_FILES,
      REMOVING_DATABASES,
      CLEANING_FORMS_DATABASE
   }//enum

}//class
