/*
 * Downloads WEPS data packages from a CSIP data handler service into a local directory tree. The
 * constructor resolves the data handler URL from a service list. doDownload writes an in-progress
 * version file, optionally times a test download, then requests and filters the package list. For
 * each package it clears and refills a destination directory, unzips or renames the file and
 * decodes escaped names. The field destDir is shared state that setDestDir changes per package and
 * downloadFile writes into, so it must be set before each download. The version file gets its
 * final name only after the whole loop succeeds, and checkLocalDownloadVersion compares that file
 * with the server's version.
 */
package weps.ws.csipInterface.downloader;

import csip.Client;
import csip.utils.JSONUtils;
import csip.utils.ZipFiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import weps.ws.Csip.utils.WepsCsipUtil;

public class CsipDownloadInterface {

  /**
   * Data handler URL resolved in the constructor; every POST in this class goes to it.
   */
  protected String serverUrl;
  protected String destDirName;
  /**
   * Current target directory. setDestDir reassigns it for each package, and downloadFile and
   * downloadPackage read it, so its value depends on which package was processed last.
   */
  protected File destDir;
  /**
   * Fixed root set once in the constructor. Ordinary packages go under it, while the db package
   * goes under its parent's DataBases directory.
   */
  protected File destDirBase;
  protected final Client client;
  /**
   * Static, so each new instance reassigns it, although getLogger returns the same named logger
   * each time.
   */
  protected static Logger clientLog;
  protected final int checkConnectTime = 200;
  protected final String csipVerFileName;
  protected File verFile;
  protected String versionStr;
  protected String workingDirName;
  /**
   * Chooses the package filter ("NRCS" or "ARS") and the db destination; set only through
   * setNRCSMode.
   */
  protected boolean isNRCSmode;

  /**
   * Protocol taken from the list endpoint. When non-null it replaces the protocol of the resolved
   * service URL and of each file URL.
   */
  protected String CsipUrlProtocol;

  public final static String wepsWsDataDirName      = "Data";
  public final static String wepsWsDataBaseDirName  =  "DataBases";

  
    /**
   * 
   * @param endPoint URL that lists the available services
   * @param destDirName name for local storage directory
   * @throws IOException if no data handler endpoint could be retrieved
   */
  public CsipDownloadInterface(String endPoint, String destDirName) throws IOException {
    this.destDirName = destDirName;
    this.destDir     = new File(destDirName);
    // The base starts equal to destDir, so later setDestDir calls can move destDir while the base
    // stays fixed.
    this.destDirBase = this.destDir;

    clientLog = Logger.getLogger("CsipDownLoader");
    client = new Client(clientLog);
    this.csipVerFileName = "csip-weps-data-version.txt";
    verFile = null;
    versionStr = null;
    workingDirName = null;

    CsipUrlProtocol = WepsCsipUtil.getUrlProtocol(endPoint);
    
    // look up the data handler service url from the service list
    String newEndpoint = "";   
    try{      
      // The endpoint answers with a JSON array of services, and the first entry whose name starts
      // with "WEPS-DataHandler" is used.
      JSONArray resJson = new JSONArray(this.client.doGET(endPoint));
      for (int i = 0; i < resJson.length(); i++) {
        JSONObject resObj = resJson.getJSONObject(i);
        if (resObj.getString("name").startsWith("WEPS-DataHandler")) {
          newEndpoint = resObj.getString("service_url");
          break;
        }
      }
      
    } catch (Exception ex) {
      // Failures are only logged here, so the emptiness check below turns every lookup failure
      // into one IOException.
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
      System.err.println(" CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" + endPoint);
    }
    
    // An empty result means either no matching service or a failed request; both abort
    // construction.
    if (newEndpoint.length() < 1) {
    	throw new IOException("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" + endPoint );
    }

    // Collapses any "//d" to "/d", so "host/csip//data" becomes "host/csip/data".
    newEndpoint = newEndpoint.replace("//d", "/d");
    this.serverUrl = newEndpoint;

    if (CsipUrlProtocol != null) {
      this.serverUrl = CsipUrlProtocol + WepsCsipUtil.stripUrlProtocol(this.serverUrl);
    }

    this.isNRCSmode = false;
  }


	/**
	 * Retrieve only the NRCS packages (not ARS).
	 *
	 * After downloading the db package in this mode the "crops" and
	 * "operations" sub-directories are emptied and "man" is replaced
	 * by its "NRCS" sub-directory.
	 */
  public void setNRCSMode(){
    // Must be called before doDownload, because reducePackageNames and the destination choices
    // read the flag during the download.
    this.isNRCSmode = true;
  }

  public String getVersionStr() {
    return (versionStr);
  }

  public boolean doDownload(wepsDownloadDialogIf dlgIf) {
    return doDownload(dlgIf, null);
  }

  public boolean doDownload() {
    return doDownload(null, null);
  }

  public boolean doDownload(wepsDownloadDialogIf dlgIf, JTextArea jta ) {
    // Any exception in the loop leaves ret false. Packages already installed stay on disk, and the
    // version file keeps its ".inProgress" name.
    boolean ret = true;

   String[] names = new String[1];
   try {
      // Runs first, so an interrupted run leaves only the in-progress file and
      // checkLocalDownloadVersion finds no final version file.
      putTempLocalDownloadVersionFile();
     if (dlgIf != null) {
     // run speed test for the download
       dlgIf.setProgress(0);
       dlgIf.setProgressIndeterminate(false);
       String testFileName =  "images.zip";
       String testPackageName = "ARS/images";
       // Times one real download of ARS/images into the current destDir and reports its byte count
       // as a speed sample; the file is then deleted.
       dlgIf.startSpeedTimer();
       downloadFile(testFileName, testPackageName);
       File testFile = new File(destDir, testFileName);
       dlgIf.stopSpeedTimer(testFile.length());
       testFile.delete();
     }

     JSONObject serviceParms = loadParmsForPackagesCmd();
     // The package list request sends no attached files.
     JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[]{});
      JSONArray resultSubset  = reducePackageNames(serviceResult);
     String[][] packageInfo = parsePackageNames(resultSubset);
     if (dlgIf != null) {
       dlgIf.setProgressMax(packageInfo.length);
       dlgIf.appendMsgTxt("Downloading "+packageInfo.length+ " data packages\n");
       dlgIf.appendMsgTxt("Destination: "+destDirName+ "\n" );
     }

      // Prefix to strip: with "ARS", "ARS/bin" becomes "bin" through substring(3 + 1), which also
      // drops the separator.
      String typeStr = (isNRCSmode)? "NRCS" : "ARS";
     for (int i = 0; i < packageInfo.length; i++) {
       if (dlgIf != null) {
         dlgIf.setProgress(i + 1);
       }
       String csipPackageName = packageInfo[i][0];
       String packageName = csipPackageName;
       if (packageName.startsWith(typeStr)){
         packageName =  packageName.substring(typeStr.length() +1);
       }


       // The db package lands beside the base directory, in DataBases/NRCS or DataBases/db
       // depending on mode.
       if (packageName.contentEquals("db")){
         if (this.isNRCSmode)
          setDestDir(destDirBase.getParentFile(), wepsWsDataBaseDirName+"/NRCS");
         else
          setDestDir(destDirBase.getParentFile(), wepsWsDataBaseDirName+"/db");

       } else {
        // Canonical-path check that rejects names leaving destDirBase, such as "../x", and names
        // that resolve to the base itself.
        if (!isUnder(destDirBase, new File(destDirBase + "/" + packageName))) {
          throw new IOException("Invalid package name: " + packageName);
        }
        setDestDir(packageName);
       }
       // Wipes the previous contents so no stale files remain; getCsipDownloadResults recreates
       // the folder before writing.
       FileUtils.deleteDirectory(destDir);

       File packageFile = new File(destDir.getPath()+"/"+packageInfo[i][1]);
       // The server-supplied file name must also stay inside the package directory after "..",
       // symlinks and similar parts are resolved.
       if (!isUnder(destDir, packageFile)) {
         throw new IOException("Invalid package file name: " + packageInfo[i][1]);
       }
       System.out.println("Downloading for package:" + packageName);
       if (dlgIf != null) {
         dlgIf.appendMsgTxt("Downloading for package:" + packageName +  "\n");
       }

       // The one-element array is reused for every package, since downloadPackage takes a list of
       // names.
       names[0] = packageFile.getName();
       downloadPackage(names, csipPackageName, dlgIf);

			 if (packageFile.getName().endsWith(".zip")) {
				 System.out.println("unpacking:" + packageFile.getPath());
				 if (dlgIf != null) {
					 dlgIf.appendMsgTxt("Unpacking zip file:" + packageFile.getPath() + "\n");
				 }
				 ZipFiles.unzip(packageFile);

				 // Walks the whole package directory, so every escaped file and directory name
				 // produced by the unzip is decoded.
				 stripAfterUnzip(packageFile.getParentFile());
			 } else {
				 // A single non-zip file only needs its own path decoded.
				 stripFileName(packageFile);
			 }

       // Keep only the NRCS related sub-dirs, only for the db package in NRCS mode
       if (packageName.contentEquals("db") && this.isNRCSmode) {
         // In NRCS mode crops and operations are emptied but kept as directories, and man is
         // replaced by its NRCS subdirectory.
         String dirName = "crops";
         File f = new File(destDir,dirName );
         FileUtils.deleteDirectory(f);
         f.mkdirs();    // recreate empty crops dir

         dirName = "man";
          f = new File(destDir,dirName );
          File fTmp = new File(destDir,dirName+"Tmp" );
          // man is first renamed to manTmp because NRCS lives inside man and cannot be moved onto
          // its own parent; manTmp is deleted afterwards.
          Files.move(f.toPath(), fTmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
          Files.move( (new File(fTmp,"NRCS")).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
          FileUtils.deleteDirectory(fTmp);

         dirName = "operations";
         f = new File(destDir,dirName );
         FileUtils.deleteDirectory(f);
         f.mkdirs();    // recreate empty operations dir
          (new File(destDir +"/man/local")).mkdirs();

       }
       // On linux, set execute permissions on all files in the bin dir
       if (packageName.contentEquals("bin") && System.getProperty("os.name").toLowerCase().contains("linux"))
         setlinuxFilePerms(this.destDir);
       }

      // Reached only when every package succeeded; this gives the version file its final name.
      putFinalLocalDownloadVersionFile();
     if (dlgIf != null)
       dlgIf.setProgressComplete();

   } catch (Exception ex) {
     Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
     ret = false;
   }

    return ret;
  }

  /**
   * Builds {"metainfo":{}, "parameter":[dataRequest=getPackageFile, packageName, fileName]} as
   * name/value objects.
   */
  protected JSONObject loadParmsForGetFileCmd(String fileName,String packageName) throws JSONException {
    JSONArray jsonParmsArr = (new JSONArray())
            .put(new JSONObject()
                            .put("name", "dataRequest")
                            .put("value", "getPackageFile")
            );
    jsonParmsArr.put(new JSONObject().put("name", "packageName").put("value", packageName));
    jsonParmsArr.put(new JSONObject().put("name", "fileName").put("value", fileName));
    JSONObject modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
    return modelParms;
  }

  protected JSONObject loadParmsForListCmd() throws JSONException {
    JSONArray jsonParmsArr = (new JSONArray())
                                 .put(new JSONObject()
                                          .put("name", "dataRequest")
                                          .put("value", "listPackageFiles")
                                 );
    JSONObject modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
    return modelParms;
  }

  /**
   * Same request shape as the file request, with only dataRequest=listAllPackages.
   */
  protected JSONObject loadParmsForPackagesCmd() throws JSONException {
    JSONArray jsonParmsArr = (new JSONArray())
                                 .put(new JSONObject()
                                          .put("name", "dataRequest")
                                          .put("value", "listAllPackages")
                                 );
    JSONObject modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
    return modelParms;
  }

	/**
	 *
	 * select/process packages based on run mode
	 *
	 * @param serviceResult result of the package list request
	 * @return packages whose name contains the run mode ("NRCS" or "ARS")
	 * @throws JSONException if no packages array is found
	 */
  protected JSONArray reducePackageNames(JSONObject serviceResult) throws JSONException {
    JSONArray resultArray;
    JSONObject inputObject;
    JSONArray inputArray;

      String srchStr = (this.isNRCSmode)?"NRCS":"ARS";
      JSONArray retArray =new JSONArray();

      // Only the first element of "result" is read. An empty array makes getJSONObject(0) throw a
      // JSONException.
      resultArray = serviceResult.getJSONArray("result");
         // only the first result object is used
         inputArray = null;
         inputObject = resultArray.getJSONObject(0);
         if (inputObject.getString("name").startsWith("Packages")){
           inputArray = inputObject.getJSONArray("value");

           for (int idx = 0; idx < inputArray.length(); idx++) {
             JSONObject obj = inputArray.getJSONObject(idx);
             String packageName = obj.getString("Name");
             // Uses contains rather than a prefix match, so a name with "ARS" anywhere in it is
             // kept in ARS mode.
             if (packageName.contains(srchStr))      // keep only packages of the current run mode
             retArray.put(obj);
           }
           return retArray;
         } else
         throw new JSONException("Packages array not found in returned result");
    }

  /**
   * Each row is {Name, FileName}. A missing key throws a JSONException, and an empty input gives a
   * zero-length array.
   */
  protected  String[][] parsePackageNames(JSONArray serviceResult) throws JSONException {
   ArrayList<String[]> result = new ArrayList<>();

    for (int idx = 0; idx < serviceResult.length(); idx++) {
      JSONObject tObj = serviceResult.getJSONObject(idx);
      String[] tStrArr = {tObj.getString("Name"), tObj.getString("FileName")};
      result.add(tStrArr);
    }

    return result.toArray(new String[0][0]);
  }

  public void downloadPackage(String[] fileNames, String packageName, wepsDownloadDialogIf dlgIf) throws Exception {
    try {
      // i counts the files still to go. With one file, 1 % 200 is not 0, i drops to 0, and 0 % 10
      // == 0 prints one dot.
      int i = fileNames.length;
      clientLog.log(Level.INFO, "{0} files to download ", i);
      System.out.printf(" %d files to download ", i);
      for (String fileName : fileNames) {
        if (dlgIf != null) {
          dlgIf.startSpeedTimer();
        }
        downloadFile(fileName, packageName);
        if (dlgIf != null) {
          // Reads the size from destDir, the same folder downloadFile wrote into, so the speed
          // sample matches the file just saved.
          long fsize = (new File(destDir, fileName)).length();
          dlgIf.stopSpeedTimer(fsize);
        }
        if ((i % 200) == 0) System.out.printf("\n %d files remaining ", i);
        i -= 1;
        if ((i % 10) == 0) System.out.print(".");
        // Thread.interrupted clears the flag, so the exception thrown here is the only trace of
        // the interrupt.
        if (Thread.interrupted()) { // Clears interrupted status!
          System.err.println("Interrupt found in doDownload");
          throw new Exception("downloadPackage: Interrupt found in doDownload");
        }
      }
      System.out.println("");
    } catch (Exception ex) {
      clientLog.log(Level.SEVERE, "Server call failed", ex);
      Logger.getLogger("CsipDownLoader").log(Level.SEVERE, "Server call failed", ex);
      throw ex;
    }
  }

  protected void downloadFile(String fileName, String packageName) throws Exception {

    JSONObject serviceParms = loadParmsForGetFileCmd(fileName, packageName);
    // Sends the file request, then saves the returned file under fileName in the current destDir.
    JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[]{});
    getCsipDownloadResults(serviceResult, destDir, client, fileName);

  }

  protected void getCsipDownloadResults(JSONObject resp, File resultFolder, Client client, String fileName) throws Exception {
    JSONArray arr = resp.getJSONArray("result");
    // JSONUtils.preprocess keys the result entries by name, and each entry's "value" is expected
    // to hold a URL.
    Map<String, JSONObject> rmap = JSONUtils.preprocess(arr);

    for (String key : rmap.keySet()) {
      JSONObject val = rmap.get(key);
      String url = val.getString("value");
      if (url == null) {
        throw new Exception("Expecting file in result: " + key);
      }
      // Only http URLs that contain "/q/" and end with the entry's key are fetched; other entries
      // are skipped without error.
      if (url.startsWith("http") && url.contains("/q/") && url.endsWith(key)) {
        if (!resultFolder.exists()) {
          resultFolder.mkdirs();
        }
        if (CsipUrlProtocol != null) {
          url = CsipUrlProtocol + WepsCsipUtil.stripUrlProtocol(url);
        }
        // Every fetched entry is written to the same local fileName, not to a file named after its
        // key.
        File outFile = new File(resultFolder, fileName);

        client.doGET(url, outFile);
        // The absence of the file after the GET is the only success check made.
        if (!outFile.exists()) {
          throw new Exception("Missing output file: " + key);
        }
      }
    }
  }

  // used by stripAfterUnzip
  protected class ZipFileVisitor extends SimpleFileVisitor<Path> {
    @Override
    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)   throws IOException {
      stripFileName(filePath.toFile());
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dirPath, IOException exc)  throws IOException {
      if (exc != null) throw exc;
      String name = dirPath.getFileName().toString();
      // Only the directory's own name is tested, while stripFileName decodes whole paths;
      // Files.delete fails if the directory is not empty.
      if (nameNeedsSubstitute(name))
        Files.delete(dirPath);

      return FileVisitResult.CONTINUE;
    }
  }

  protected void stripAfterUnzip(File file) throws Exception {
    try {
      // Starts from the package directory, so the zip file itself is visited too.
      Files.walkFileTree(file.toPath(), new ZipFileVisitor());
    } catch (IOException ex) {
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
      throw ex;
    }
  }

  /**
   * Decodes the whole path, not just the last part: "pkg/a%20b/x.txt" moves to "pkg/a b/x.txt",
   * and the parent is created first.
   */
  protected void stripFileName(File file) throws IOException {
    String name = file.getPath();

    if (nameNeedsSubstitute(name)) {
      name = unSubstituteNameStr(name);
      File parent = new File(name).getParentFile();
      if (!parent.exists()) parent.mkdirs();
      try {
        Files.move(file.toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ex) {
        System.err.printf("Renaming FAILED: %s to %s \n", file.getPath(), name);
        Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
        throw ex;
      }
    }
  }

  protected boolean nameNeedsSubstitute(String name) {
    // Three escapes are recognised: %20, %28 and %29. Any other percent escape is left alone.
    return (name.contains("%20") |  // space
            name.contains("%28") |  // '('
            name.contains("%29")    // ')'
    );
  }

  /**
   * For example, "Soil%28v2%29%20a" becomes "Soil(v2) a"; each escape is replaced everywhere in
   * the string.
   */
  protected String unSubstituteNameStr(String name) {
    if (name.contains("%20"))
      name = name.replace("%20", " ");
    if (name.contains("%28")) name = name.replace("%28", "(");
    if (name.contains("%29")) name = name.replace("%29", ")");
    return name;
  }

  protected void setDestDir(File parentDir, String subDir) {
    // The path is built with "/" concatenation, and the directory is created right away if it is
    // missing.
    destDir = new File(parentDir + "/" + subDir);
    if (!destDir.exists()) destDir.mkdirs();
  }

  protected void setDestDir(String subDir) {
    setDestDir(destDirBase, subDir);
  }

  private static boolean isUnder(File base, File f) throws IOException {
    // Canonical paths resolve ".." and symlinks. With base /d, "/d/../etc" becomes /etc and is
    // rejected.
    Path basePath = base.getCanonicalFile().toPath();
    Path path = f.getCanonicalFile().toPath();
    return path.startsWith(basePath) && !path.equals(basePath);
  }

  /**
   * Returns true only when the final version file exists and its first line contains the server's
   * version string. As a side effect it sets versionStr and verFile.
   */
  public boolean checkLocalDownloadVersion() {
    boolean ret = false;
    JSONObject modelParms =  new JSONObject();
    try {
      modelParms.put("metainfo", new JSONObject());
      modelParms.put("parameter", new JSONArray()
                                                   .put(new JSONObject()
                                                            .put("name", "dataRequest")
                                                            .put("value", "getVersion")));


      JSONObject serviceResult = client.doPOST(serverUrl, modelParms, new File[]{});
      JSONArray resArray = serviceResult.getJSONArray("result");
      // matches needs the whole name to equal "version", since the pattern has no wildcards.
      if (resArray.getJSONObject(0).getString("name").matches("version")) {
       this.versionStr = resArray.getJSONObject(0).getString("value");
        this.workingDirName = "dataHandler";
        this.verFile = new File(destDirName+"/" + this.workingDirName, this.workingDirName + "." + this.csipVerFileName);
        if (this.verFile.exists()) {
          BufferedReader reader = new BufferedReader(new FileReader(this.verFile));
          try {
            // For an empty file readLine returns null, and the NullPointerException this causes is
            // caught below, so the method returns false.
            String existingVer = reader.readLine();
            if (existingVer.contains(this.versionStr)) {
              ret = true;
              System.out.printf("Directory %s is update with the server (%s)\n",this.workingDirName,serverUrl);
              System.out.printf(" version string: (%s)\n",this.versionStr );
            }
          } finally {
            reader.close();
          }
        }
      }   else {
        this.verFile = null;
        System.out.println("No version parameter found in doPost result for endpoint:" + serverUrl);
        System.err.println("No version parameter found in doPost result for endpoint:" + serverUrl);

      }
    } catch (Exception ex) {
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
    }
    return ret;
  }

  /**
   * Write the server's version string to an in-progress version file.
   * It is renamed to its final name once the download completes.
   */
  protected void putTempLocalDownloadVersionFile() {
    // Takes the first result value as the version without checking its name. Failures are only
    // logged, so doDownload goes on without a version file.
    JSONObject modelParms =  new JSONObject();
    try {
      modelParms.put("metainfo", new JSONObject());
      modelParms.put("parameter", new JSONArray()
                                                   .put(new JSONObject()
                                                            .put("name", "dataRequest")
                                                            .put("value", "getVersion")));


      JSONObject serviceResult = client.doPOST(serverUrl, modelParms, new File[]{});
      JSONArray resArray = serviceResult.getJSONArray("result");
        this.versionStr = resArray.getJSONObject(0).getString("value");
        this.workingDirName = "dataHandler";
        // The ".inProgress" suffix keeps checkLocalDownloadVersion from treating a partial
        // download as current.
        this.verFile = new File(destDirName+"/" + this.workingDirName, this.workingDirName + "." + this.csipVerFileName +".inProgress");
        this.verFile.getParentFile().mkdirs();
        this.verFile.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(this.verFile));
        writer.write(this.versionStr +"\n");
        writer.flush();
        writer.close();
    } catch (Exception ex) {
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Rename the in-progress version file to its final name.
   */
  protected void putFinalLocalDownloadVersionFile() {
    try {
      this.workingDirName = "dataHandler";
      // verFile now points at the final name. If the in-progress file is missing, the move fails
      // and is only logged.
      this.verFile = new File(destDirName+"/" + this.workingDirName, this.workingDirName + "." + this.csipVerFileName);
     Files.move(new File(destDirName +"/" + this.workingDirName, this.workingDirName + "." + this.csipVerFileName +".inProgress").toPath(),
               new File(destDirName+"/" + this.workingDirName, this.workingDirName + "." + this.csipVerFileName).toPath(),
               StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ex) {
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

	/**
	 * Add execute permissions to all files under the given directory.
	 *
	 * @param destDir directory to walk
	 */
	protected void setlinuxFilePerms(File destDir) {
    // Adds execute for owner, group and others to each regular file while keeping existing bits;
    // directories are not changed.
    try {
        Files.walkFileTree(destDir.toPath(), new SimpleFileVisitor<Path>(){
          @Override
          public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
              Set<PosixFilePermission> perms = Files.getPosixFilePermissions(filePath);
            perms.addAll(EnumSet.of(PosixFilePermission.OWNER_EXECUTE,
                                    PosixFilePermission.GROUP_EXECUTE,
                                    PosixFilePermission.OTHERS_EXECUTE));

            Files.setPosixFilePermissions(filePath, perms);
            return  FileVisitResult.CONTINUE;
          }

      });
    } catch (IOException ex) {
      Logger.getLogger(CsipDownloadInterface.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

}
