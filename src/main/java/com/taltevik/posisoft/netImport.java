/*
 * Synchronizes the local database with a remote HTTPS service by sending URL-encoded form POSTs
 * and parsing line-based, comma-separated replies whose first field names the record type. syncNow
 * drives the sequence: the gage list, upload and download of jobs and templates, the check for
 * data missing on the server, upload and download of readings, and finally the upload of
 * deletions. Every request goes through httpPost, which turns any transport failure into a
 * sentinel line that each caller checks and answers with false. Base64 text fields are decoded by
 * reverseBase64. The methods share the static debug flag and the host name, config and network
 * thread status held in main.
 */
package com.taltevik.posisoft;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;

public class netImport {
  /**
   * When true, methods print request URLs, raw response lines and progress counters to standard
   * output; nothing in this class sets it.
   */
  static boolean debug = false;
  

  /**
   * Downloads readings, pictures and batches changed since date, in passes. Each pass imports what
   * it received. The loop stops only when an "end" line has equal second and third fields;
   * otherwise the next pass starts from the third field. Returns false on a transport error, an
   * "invalid" response or a pass without an "end" line, and nothing from that pass is imported.
   */
  static boolean go(String gages, String keys, String date)
  {
    // A missing date becomes the same far-past timestamp used elsewhere in this class, so the
    // request carries a value instead of null, which httpPost would refuse to send.
    if (date == null) date = "1902-01-01 01:00:00";
    boolean done = false;
    while(!done)
    {
      // The flag and the lists below are rebuilt on every pass, so rows from one pass are never
      // imported twice.
      boolean ended = false;
      int readings = 0;
      int pics = 0;
      int batches = 0;
      List<HashMap<String,String>> readingDicts = new ArrayList<HashMap<String,String>>();
      List<HashMap<String,String>> picDicts = new ArrayList<HashMap<String,String>>();
      List<HashMap<String,String>> batchDicts = new ArrayList<HashMap<String,String>>();
      ArrayList<String> batchesWithChanges = new ArrayList<String>();
      ArrayList<String> batchesToUpdate = new ArrayList<String>();
      HashMap<String, String> postDataParams = new HashMap<String, String>();
      postDataParams.put("date",date);
      postDataParams.put("gages",gages);
      postDataParams.put("keys",keys);
      List<String> list = httpPost("desktop_download.php",postDataParams);
      for(String line: list)
      {
        // httpPost appends this sentinel after whatever lines it managed to read, so records
        // already parsed in this pass are dropped along with it.
        if(line.equals("posisoft internal http error")) return false;
        // The -1 limit keeps trailing empty fields, so a record whose last Base64 fields are empty
        // still has every index that is read below.
        String[] splitLine = line.split(",",-1);
        switch (splitLine[0])
        {
        case "invalid" :
          // The dialog is queued on the UI thread with asyncExec, so the method returns false
          // right away without waiting for the user.
          main.display.asyncExec(new Runnable() {
            public void run() {
              util.confirmDialog(main.shell, main.lang.getProperty("Fail"),main.lang.getProperty("One or more of the gages you have registered is no longer valid."));
            }
          });
          return false;
        case "b" : // Reading
          // A reading record needs at least 15 fields; the seconds in field 6 are multiplied by
          // 1000 before conversion, so 1600000000 becomes 1600000000000 ms.
          HashMap<String,String> readingDict = new HashMap<String,String>();
          readingDict.put("batch_uid",splitLine[1]);
          readingDict.put("seq_no",splitLine[2]);
          readingDict.put("value",splitLine[3]);
          readingDict.put("significant",splitLine[4]);
          readingDict.put("units",reverseBase64(splitLine[5]));
          readingDict.put("timestamp",util.unixToDate(Long.valueOf(splitLine[6]) * 1000));
          readingDict.put("value_no",splitLine[7]);
          // The set number arrives zero-based and is stored one-based, so a field value of "0" is
          // stored as "1".
          readingDict.put("set_no",(Integer.valueOf(splitLine[8]) + 1) + "");
          readingDict.put("location",splitLine[9]);
          readingDict.put("attr",reverseBase64(splitLine[10]));
          readingDict.put("note_text",reverseBase64(splitLine[11]));
          readingDict.put("cal_adjustment",reverseBase64(splitLine[12]));
          readingDict.put("ignored",splitLine[13]);
          readingDict.put("bad",splitLine[14]);
          // This replaces the raw value stored under "ignored" just above: "checked" or "1"
          // becomes "true", and every other value, including an empty field, becomes "false".
          switch(splitLine[13])
          {
          case "checked" : case "1" :
            readingDict.put("ignored", "true");
            break;
          default :
            readingDict.put("ignored", "false");
            break;
          }
          readingDicts.add(readingDict);
          // Each batch UID is kept once, so its reading count is recomputed only once after the
          // imports at the end of the pass.
          if(!batchesToUpdate.contains(splitLine[1])) batchesToUpdate.add(splitLine[1]);
          if(!batchesWithChanges.contains(splitLine[1])) batchesWithChanges.add(splitLine[1]);
          readings++;
          break;
        case "end" : // End Download
          ended = true;
          if(debug) System.out.println("Readings [" + readings + "] Pics [" + pics + "] Batches [" + batches + "]");
          // Example: "end,A,A,B" finishes the loop and stores B as lastSync, while "end,A,C,B"
          // stores C and repeats the request with date C.
          if(splitLine[1].equals(splitLine[2]))
          {
            if(debug) System.out.println("Done Syncing");
            done = true;
            util.updateGlobalConfigValue("lastSync", splitLine[3]);
          }
          else
          {
            date = splitLine[2];
            if(debug) System.out.println("Sync Not Done");
            util.updateGlobalConfigValue("lastSync", splitLine[2]);
          }
          break;
        case "pic" : // Picture
          // A picture record needs at least 7 fields; the picture field is stored as received, and
          // only the label is Base64-decoded.
          HashMap<String,String> picDict = new HashMap<String,String>();
          picDict.put("batch_uid",splitLine[1]);
          picDict.put("source",splitLine[2]);
          picDict.put("seq_no",splitLine[3]);
          picDict.put("picture",splitLine[4]);
          picDict.put("label",reverseBase64(splitLine[5]));
          picDict.put("bad",splitLine[6]);
          picDicts.add(picDict);
          pics++;
          if(!batchesWithChanges.contains(splitLine[1])) batchesWithChanges.add(splitLine[1]);
          break;
        case "rb" : // Batch
          // A batch record needs at least 17 fields; its timestamp is converted from seconds the
          // same way as a reading's.
          HashMap<String,String> batchDict = new HashMap<String,String>();
          batchDict.put("batch_uid",splitLine[1]);
          batchDict.put("batch_name",reverseBase64(splitLine[2]));
          batchDict.put("timestamp",util.unixToDate(Long.valueOf(splitLine[3]) * 1000));
          batchDict.put("coating",splitLine[4]);
          batchDict.put("substrate",splitLine[5]);
          batchDict.put("cal_name",reverseBase64(splitLine[6]));
          batchDict.put("gagesn",splitLine[7]);
          batchDict.put("probe_type",splitLine[8]);
          batchDict.put("probe_sn",splitLine[9]);
          batchDict.put("vpr",splitLine[10]);
          batchDict.put("note_text",reverseBase64(splitLine[11]));
          batchDict.put("batch_defn",reverseBase64(splitLine[12]));
          batchDict.put("bad",splitLine[13]);
          batchDict.put("custom_fields",reverseBase64(splitLine[14]));
          batchDict.put("gage_type",reverseBase64(splitLine[15]));
          batchDict.put("cal_adj",reverseBase64(splitLine[16]));
          batchDicts.add(batchDict);
          if(!batchesToUpdate.contains(splitLine[1])) batchesToUpdate.add(splitLine[1]);
          if(!batchesWithChanges.contains(splitLine[1])) batchesWithChanges.add(splitLine[1]);
          batches++;
          break;
        case "error" :
          break;
        default :
          break;
        }
      }
      // A response with no "end" line, such as the empty list httpPost returns for a null
      // parameter, imports nothing and stops the loop.
      if(!ended) return false;
      // Readings, pictures and batches are imported in that order, and reading counts are
      // refreshed only after all three imports of the pass.
      database.importReadingFromNet(readingDicts);
      database.importPicFromNet(picDicts);
      database.importBatchFromNet(batchDicts);
      for(int i = 0; i < batchesToUpdate.size(); i++) database.updateBatchReadingCount(batchesToUpdate.get(i));
    }
    return true;
  }
  /**
   * Checks the account with the server and makes the local gage table match the server's gage
   * list. Any line equal to "true" marks the login as valid. Returns false on a transport error or
   * when no "true" line arrives.
   */
  static boolean syncGageList(String username, String password)
  {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("user",username);
    postDataParams.put("password",password);
    boolean valid = false;
    int lineIndex = 0;
    String gages[] = {};
    String keys[] = {};
    List<String> list = httpPost("userChecker.php",postDataParams);
    for(String line: list)
    {
      if(line.equals("posisoft internal http error")) return false;
      if(debug) System.out.println("\trcv:" + line);
      if(line.equals("true")) valid = true;
      // Lines are matched by position: index 1 holds the gage serials and index 2 the keys, paired
      // by index, so keys must have at least as many entries as gages.
      if(lineIndex == 1) gages = line.split(",");
      else if(lineIndex == 2) keys = line.split(",");
      lineIndex++;
    }
    if(valid)
    {
      String otherGageLastSync = main.globalConfig.get("lastSync");
      if(otherGageLastSync == null) otherGageLastSync = "1902-01-01 01:00:00";
      // The set starts with every locally registered gage, and each gage found in the server list
      // is removed from it, so whatever is left afterwards is registered only locally.
      Set<String> registeredGages = database.getGages().keySet();
      for(int j = 0; j < gages.length; j++)
      {
        String gage = gages[j];
        String key = keys[j];
        // An empty server line splits into a single empty string, so the loop stops at once and
        // adds no gage.
        if(gage.length() < 1) break;
        boolean alreadyRegistered = false;
        if(registeredGages.contains(gage))
        {
          alreadyRegistered = true;
          registeredGages.remove(gage);
        }
        if(!alreadyRegistered)
        {
          // A new gage is stored in the database and also handed to the network thread together
          // with its key.
          database.insertGage(gage,key);
          main.netThread.addGage(gage,key);
        }
      }
      // Gages still in the set are absent from the server list and are deleted locally; the result
      // is true whether or not any were removed.
      if(registeredGages.size() > 0) {
        for(String gagesn : registeredGages)
        {
          database.removeGage(gagesn);
        }
        return true;
      }
      return true;
    }
    return false;
  }
  /**
   * Downloads the jobs, job-batch links, job pictures and report templates changed since date for
   * this account, and imports them. Each value is stored pre-quoted: text fields are wrapped in
   * double quotes with inner quotes doubled, while flags such as sync stay bare. Unlike go, this
   * method imports the response even when it has no "end" line.
   */
  static boolean downloadJobsAndTemplates(String username, String password, String date)
  {
    if (date == null) date = "1902-01-01 01:00:00";
    // LinkedHashMap keeps each row's columns in the order they are put below.
    List<LinkedHashMap<String,String>> jobDicts = new ArrayList<LinkedHashMap<String,String>>();
    List<LinkedHashMap<String,String>> jblDicts = new ArrayList<LinkedHashMap<String,String>>();
    List<LinkedHashMap<String,String>> picDicts = new ArrayList<LinkedHashMap<String,String>>();
    List<LinkedHashMap<String,String>> templateDicts = new ArrayList<LinkedHashMap<String,String>>();
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("date",date);
    postDataParams.put("user",username);
    postDataParams.put("password",password);
    List<String> list = httpPost("desktop_download_job.php",postDataParams);
    for(String line: list)
    {
      if(line.equals("posisoft internal http error")) return false;
      if(debug) System.out.println("\trcv:" + line);
      String[] splitLine = line.split(",",-1);
      switch (splitLine[0])
      {
      case "j" : // Job
        if(debug) System.out.println("Found Job [" + line + "]");
        LinkedHashMap<String,String> jobDict = new LinkedHashMap<String,String>();
        jobDict.put("job_id","\"" + splitLine[1] + "\"");
        // Quoting example: a decoded name Tank "A" is stored as "Tank ""A""", including the outer
        // quotes.
        jobDict.put("job_name","\"" + reverseBase64(splitLine[2]).replace("\"","\"\"") + "\"");
        jobDict.put("timestamp","\"" + util.unixToDateNoTimestamp(Long.valueOf(splitLine[3]) * 1000) + "\"");
        jobDict.put("note_text","\"" + reverseBase64(splitLine[4]).replace("\"","\"\"") + "\"");
        jobDict.put("custom_fields","\"" + reverseBase64(splitLine[5]).replace("\"","\"\"") + "\"");
        jobDict.put("sync","1");
        jobDict.put("pic_sync","1");
        // An empty parent field is stored as the bare word null; any other value goes through
        // database.nullCheck.
        jobDict.put("parent_id", splitLine[6].length() < 1 ? "null" : database.nullCheck(splitLine[6]) );
        jobDicts.add(jobDict);
        break;
      case "jbl" : // Job-Batch Link
        if(debug) System.out.println("Found Job-Batch Link [" + line + "]");
        LinkedHashMap<String,String> jblDict = new LinkedHashMap<String,String>();
        jblDict.put("job_id","\"" + splitLine[1] + "\"");
        jblDict.put("batch_uid","\"" + splitLine[2] + "\"");
        // The flag is stored as quoted text: "1" gives "true", and any other value gives "false".
        jblDict.put("ignored","\"" + splitLine[3].equals("1") + "\"");
        jblDict.put("priority",splitLine[4]);
        jblDicts.add(jblDict);
        break;
      case "pic" : // Picture
        if(debug) System.out.println("Found Picture [" + line + "]");
        LinkedHashMap<String,String> picDict = new LinkedHashMap<String,String>();
        // Field 1 of a picture record is skipped: field 2 names the job, and field 3 is the
        // picture data, which is quoted but not Base64-decoded.
        picDict.put("job_id","\"" + splitLine[2] + "\"");
        picDict.put("picture","\"" + splitLine[3].replace("\"","\"\"") + "\"");
        picDict.put("pic_sync","1");
        picDicts.add(picDict);
        break;
      case "config" : // Report Template
        final String reportTemplate = line;
        if(debug) System.out.println("Found Report Template [" + reportTemplate + "]");
        LinkedHashMap<String,String> templateDict = new LinkedHashMap<String,String>();
        templateDict.put("c_id","\"" + splitLine[1] + "\"");
        templateDict.put("c_name","\"" + reverseBase64(splitLine[2]).replace("\"","\"\"") + "\"");
        templateDict.put("json","\"" + reverseBase64(splitLine[3]).replace("\"","\"\"") + "\"");
        templateDict.put("sync","1");
        templateDicts.add(templateDict);
        break;
      default :
        break;
      }
    }
    // Jobs, links, pictures and templates are imported in this order, only after the whole
    // response has been parsed.
    database.importFromNet("j","job_id", jobDicts);
    database.importJobLinksFromNet("jbLink", jblDicts);
    database.importFromNet("j","job_id", picDicts);
    database.importFromNet("config","c_id", templateDicts);
    return true;
  }
  /**
   * Decodes a Base64 field and reads the bytes as UTF-8, so "aGk=" yields "hi".
   */
  static String reverseBase64(String in)
  {
    return new String(Base64.decodeBase64(in), StandardCharsets.UTF_8);
  }
  /**
   * Uploads the readings data that database.exportToNet builds for these gages, sending one POST
   * per chunk of about 5,000,000 bytes. Returns false as soon as a chunk's response carries the
   * transport error sentinel.
   */
  static boolean export(String gages, String keys)
  {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("gages",gages);
    postDataParams.put("keys",keys);
    String d = database.exportToNet(gages);
    if(d.getBytes().length == 0) return true; // Nothing to send, so we're done
    while(d.length() > 0)
    {
      String subsetD = "";
      // When the remaining text exceeds 5,000,000 bytes and a newline exists at or before
      // character 5,000,000, the chunk ends just before that newline and the newline itself is
      // dropped. Example: 7,000,000 ASCII characters with the newline at index 4,999,990 send
      // 4,999,990 characters now and the remaining 2,000,009 in the next pass.
      if(d.getBytes().length > 5000000 && d.lastIndexOf("\n",5000000) > -1)
      {
        // find the last "\n" before the 5mb limit
        subsetD = d.substring(0, d.lastIndexOf("\n",5000000));
        d = d.substring(d.lastIndexOf("\n",5000000)+1);
      }
      else
      {
        // When there is no newline before the limit, the whole remainder goes in one request, even
        // if it is larger than 5,000,000 bytes.
        subsetD = d;
        d = "";
      }
      // The same parameter map is reused, so each request replaces only data and keeps gages and
      // keys.
      postDataParams.put("data", subsetD);
      List<String> batch_uids = new ArrayList<String>();
      List<String> pic_batch_uids = new ArrayList<String>();
      List<String> list = httpPost("desktop_upload.php",postDataParams);
      for(String line: list)
      {
        if(line.equals("posisoft internal http error")) return false;
        String[] splitLine = line.split(",",-1);
        switch(splitLine[0])
        {
        case "rb" :
          batch_uids.add(splitLine[1]);
          break;
        case "b" :
          break;
        case "picrb" :
          pic_batch_uids.add(splitLine[1]);
          break;
        case "error" :
          break;
        default :
          break;
        }
      }
    }
    return true;
  }
  /**
   * Uploads jobs and report templates from database.exportToNet() with the same chunking as
   * export, but authenticates with the account instead of gage keys. Any response without the
   * error sentinel counts as success.
   */
  static boolean exportJobsAndTemplates(String username, String password)
  {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("user",username);
    postDataParams.put("password",password);
    String d = database.exportToNet();
    if(d.getBytes().length == 0) return true; // Nothing to send, so we're done
    while(d.length() > 0)
    {
      String subsetD = "";
      if(d.getBytes().length > 5000000 && d.lastIndexOf("\n",5000000) > -1)
      {
        // find the last "\n" before the 5mb limit
        subsetD = d.substring(0, d.lastIndexOf("\n",5000000));
        d = d.substring(d.lastIndexOf("\n",5000000)+1);
        if(debug) System.out.println("SUBSTRING FIRST CHARACTER[" + d.charAt(0) + "]");
      }
      else
      {
        subsetD = d;
        d = "";
      }
      postDataParams.put("data", subsetD);
      List<String> list = httpPost("desktop_upload_job.php",postDataParams);
      for(String line: list)
      {
        if(line.equals("posisoft internal http error")) return false;
      }
    }
    return true;
  }
  /**
   * Builds a form-urlencoded body by percent-encoding each key and value as UTF-8 and joining the
   * pairs with &. For example, date 1902-01-01 01:00:00 becomes date=1902-01-01+01%3A00%3A00. Pair
   * order follows HashMap iteration, which is unspecified.
   */
  static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for(Map.Entry<String, String> entry : params.entrySet()){
      if (first)
        first = false;
      else
        result.append("&");
      result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
      result.append("=");
      result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }
    return result.toString();
  }
  /**
   * Sends the local batch UIDs and job IDs that await syncing, then reflags for upload any of them
   * that the server's reply does not list. Returns false on a transport error or an empty
   * response.
   */
  public static boolean checkForDeletedBatchesAndJobs(String gages, String keys, String username, String password) {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("gages",gages);
    postDataParams.put("keys",keys);
    postDataParams.put("batches",database.getBatchUIDsToBeSynced(gages));
    postDataParams.put("jobs",database.getJobIDsToBeSynced());
    List<String> list = httpPost("desktop_deleted_check.php",postDataParams);
    String batchResponse = null;
    String jobResponse = null;
    for(String line: list)
    {
      if(line.equals("posisoft internal http error")) return false;
      if(batchResponse == null) batchResponse = line;
      if(jobResponse == null) jobResponse = line;
    }
    // With no response line at all there is nothing to compare against, so no flags change.
    if(batchResponse == null) return false;
    // re-flag batches that are missing on .net
    List<String> batchesOnDotNet = Arrays.asList(batchResponse.split(","));
    // Double quotes are stripped from the local list before splitting, so "a","b" yields a and b;
    // the empty entry from an empty list is skipped.
    for(String batchToSync : postDataParams.get("batches").replace("\"","").split(",")) {
      if(batchToSync.length() > 0 && !batchesOnDotNet.contains(batchToSync)) {
        if(debug) System.out.println(".net is missing " + batchToSync + ". re-flagging all batch data for upload");
        database.flagBatchForSyncing(batchToSync);
      }
    }
    // re-flag jobs that are missing on .net
    List<String> jobsOnDotNet = Arrays.asList(jobResponse.split(","));
    for(String jobToSync : postDataParams.get("jobs").replace("\"","").split(",")) {
      if(jobToSync.length() > 0 && !jobsOnDotNet.contains(jobToSync)) {
        if(debug) System.out.println(".net is missing " + jobToSync + ". re-flagging all job data for upload");
        database.flagJobForSyncing(jobToSync);
      }
    }
    return true;
  }
  /**
   * Sends the pending deletions from database.deleteFromNet and removes locally only what the
   * server acknowledges. An acknowledgement has the form ack,del,type,id, where type is j, rb or
   * config; other lines are only logged in debug mode.
   */
  public static boolean exportDeletions(String gages, String keys, String username, String password) {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("gages",gages);
    postDataParams.put("keys",keys);
    postDataParams.put("user",username);
    postDataParams.put("password",password);
    String d = database.deleteFromNet();
    postDataParams.put("data", d);
    ArrayList<String> batch_uids = new ArrayList<String>();
    ArrayList<String> job_ids = new ArrayList<String>();
    ArrayList<String> config_ids = new ArrayList<String>();
    List<String> list = httpPost("desktop_delete.php",postDataParams);
    for(String line: list)
    {
      if(line.equals("posisoft internal http error")) return false;
      String[] splitLine = line.split(",",-1);
      switch(splitLine[0])
      {
      case "ack" :
        if (splitLine[1].equals("del")) {
          // The fourth field is the ID, and each type goes to its own list so the single removal
          // call receives the IDs sorted by kind.
          if (splitLine[2].equals("j")) job_ids.add(splitLine[3]);
          else if (splitLine[2].equals("rb")) batch_uids.add(splitLine[3]);
          else if (splitLine[2].equals("config")) config_ids.add(splitLine[3]);
          else {
            if(debug) System.out.println("unknown .net response:"+line);
          }
        }
        else {
          if(debug) System.out.println("unknown .net response:"+line);
        }
        break;
      default :
        if(debug) System.out.println(".net response:"+line);
        break;
      }
    }
    // This call runs even when nothing was acknowledged, in which case it receives three empty
    // lists.
    database.removedDeletedBatchesAndJobsAndConfigs(batch_uids,job_ids,config_ids);
    return true;
  }
  /**
   * Sends one form POST to main.hostname plus /positector/desktop/ and the file name, and returns
   * the response body split into lines. Failures never throw: they set the network thread status
   * to -1 and append the error sentinel, which every caller in this class checks for.
   */
  public static ArrayList<String> httpPost(String filename, HashMap<String, String> postDataParams)
  {
    ArrayList<String> ret = new ArrayList<String>();
    // A null parameter value stops the request before any connection is made and returns an empty
    // list, which callers read as a response with no records.
    for(String s : postDataParams.values()) {
      if(s == null) {
        if(debug) System.out.println("Null post [" + filename + "]");
        for(String key : postDataParams.keySet()) {
          if(debug) System.out.println("[" + key + "] is null");
          break;
        }
        return ret;
      }
    }

    
    URL url;
    try {
      url = new URL(main.hostname + "/positector/desktop/" + filename);
      if(debug) System.out.println("---HTTP Request:" + main.hostname + "/positector/desktop/" + filename);
      // The cast needs an HTTPS URL; any other scheme raises an exception, which the outer catch
      // turns into the sentinel.
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      // The read timeout is 1,000,000 ms, about 16.7 minutes, and the connection must open within
      // 15 seconds.
      conn.setReadTimeout(1000000);
      conn.setConnectTimeout(15000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      // The body must be written before getInputStream is called, because HttpURLConnection
      // accepts no output once the response has been requested.
      OutputStream os = conn.getOutputStream();
      try {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(getPostDataString(postDataParams));

        writer.flush();
        writer.close();
      } catch (Exception e) {
        // On a write failure the connection is closed and the exception is rethrown to the outer
        // catch; the finally block still closes the stream.
        conn.disconnect();
        throw e;
      } finally {
        os.close();
      }
      try {
        String line;
        // Reading has its own try, so lines received before a failure are kept and the sentinel is
        // appended after them.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),StandardCharsets.UTF_8)))
        {
          while ((line = reader.readLine()) != null)
          {
            if(debug) System.out.println("\t" + line);
            ret.add(line);
          }
        }
      } catch ( Exception e )
      {
        e.printStackTrace();
        main.netThread.status.set(-1);
        ret.add("posisoft internal http error");
      }
      if(debug) System.out.println("---End HTTP Request:" + main.hostname + "/positector/desktop/" + filename );
    }catch(Exception e){
      e.printStackTrace();
      main.netThread.status.set(-1);
      ret.add("posisoft internal http error");
    }
    return ret;
  }
  /**
   * Registers a gage and key with the server for the given account; with no username, it only adds
   * the gage to the registration view. The key parameter is an MD5 of the sum of serial and device
   * ID, followed by the protocol and the username. For example, serial 1000 and device 5 hash
   * "1005", then the protocol, then the user.
   */
  public static boolean registerGageForNet(int gageSN, String key, int deviceID, String protocol, String username, String password)
  {
    if(username != null)
    {
      // A null protocol is sent and hashed as an empty string.
      if(protocol == null) protocol = "";
      HashMap<String, String> postDataParams = new HashMap<String, String>();
      postDataParams.put("user",username);
      postDataParams.put("password",password);
      postDataParams.put("gage",gageSN+"");
      postDataParams.put("gk",key);
      postDataParams.put("usmbsprotocol",protocol);
      postDataParams.put("device",deviceID+"");
      postDataParams.put("key",util.MD5((gageSN + deviceID) + protocol + username));
      List<String> list = httpPost("registerPosiTest.php",postDataParams);
      for(String line: list)
      {
        if(line.equals("posisoft internal http error")) return false;
        // There is no -1 limit here, so trailing empty fields are dropped, and an ack line must
        // still carry fields up to index 3.
        String[] splitLine = line.split(",");
        switch (splitLine[0]) {
        case "ack":
          viewRegisterGage.addGage(splitLine[2],splitLine[3]);
          // continue moves on to the next response line, so an empty response returns true.
          continue;
        case "nack":
          if (splitLine[1].equals("has key")) {
            util.infoDialog(main.shell, main.lang.getProperty("Error"),main.lang.getProperty("This gage already has a key:") + " " + splitLine[2]);
            return false;
          }
          if (splitLine[1].equals("invalid key")) {
            util.infoDialog(main.shell, main.lang.getProperty("Fail"),main.lang.getProperty("This is not a valid Gage/Key combination."));
            return false;
          }
          // Any other nack reason is passed over and the next line is read.
          continue;
        default:
          break;
        }
        // Only a line whose tag is neither ack nor nack reaches here, and it makes the whole
        // registration fail.
        if(debug) System.out.println("\tunknown .net response:"+line);
        return false;
      }
      return true;
    }
    else
    {
      viewRegisterGage.addGage(gageSN+"",key);
    }
    return true;
  }
  /**
   * Asks the server to drop a gage from the account stored as netUser and netPass in the global
   * config. Success means only that no transport error occurred.
   */
  public static boolean unregisterGageForNet(String gageSN)
  {
    HashMap<String, String> postDataParams = new HashMap<String, String>();
    postDataParams.put("user",main.globalConfig.get("netUser"));
    postDataParams.put("password",main.globalConfig.get("netPass"));
    postDataParams.put("gage",gageSN);
    List<String> list = httpPost("unregisterPosiTest.php", postDataParams);
    for(String line: list)
    {
      if(line.equals("posisoft internal http error")) return false;
    }
    return true;
  }
  /**
   * Runs one full synchronization. The account steps run only when a username is given, the gage
   * steps only when the gage list is not empty, and the deletion upload when either group ran.
   * Steps run strictly in the order shown, and the first failing step stops the sync with false.
   */
  static boolean syncNow(String username, String password, String gages, String keys, String date)
  {
    // The password is masked as **** in the log, while the other arguments are printed as given.
    System.out.println("# Sync Start [" + username + "][" + (password == null ? null : "****") + "][" + gages + "][" + keys + "][" + date + "]");
    // Sync Gage List
    if(username != null && username.length() > 0)
    {
      if(!netImport.syncGageList(username,password))
      {
        if(debug) System.out.println("# Sync Error 4");
        return false;
      }

      // Upload Jobs and Reference Items
      if(!netImport.exportJobsAndTemplates(username,password))
      {
        if(debug) System.out.println("# Sync Error 5");
        return false;
      }

      // Download Jobs and Reference Items
      if(!netImport.downloadJobsAndTemplates(username,password,date))
      {
        if(debug) System.out.println("# Sync Error 6");
        return false;
      }
    }

    // Single quotes are removed before the emptiness test, so a gage list of '' counts as empty
    // and the reading steps are skipped.
    if(gages != null && gages.replace("'", "").length() > 0)
    {
      // The missing-data check runs before the reading upload, so any reflagging is done before
      // export gathers its data.
      if(!netImport.checkForDeletedBatchesAndJobs(gages, keys, username, password))
      {
        if(debug) System.out.println("# Sync Error 1");
        return false;
      }

      // Upload Readings
      if(!netImport.export(gages,keys))
      {
        if(debug) System.out.println("# Sync Error 2");
        return false;
      }

      // Download Readings
      if(!netImport.go(gages,keys,date))
      {
        if(debug) System.out.println("# Sync Error 3");
        return false;
      }
    }
    if((gages != null && gages.replace("'", "").length() > 0) || (username != null && username.length() > 0))
    {
      if(!netImport.exportDeletions(gages, keys, username, password)) {
        if(debug) System.out.println("# Sync Error 7");
        return false;
      }

      // localLastSync is written only after every step that ran has succeeded, using the local
      // clock and minute precision.
      util.updateGlobalConfigValue("localLastSync",new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    System.out.println("# Sync Done [" + username + "][" + (password == null ? null : "****") + "][" + gages + "][" + keys + "][" + date + "]");
    return true;
  }
}
