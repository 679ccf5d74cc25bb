/*
 * Uploads a file to a remote conversion server and saves the converted result into a local
 * directory. GetIP can first replace the default host with one read from a text file on the
 * server. uploadFile then posts the source file and its settings to that host as a multipart form
 * and takes the response body as a job identifier. It passes that identifier to downloadFile,
 * which fetches the result from a path built from it and writes it under destDir with a name that
 * does not clash with existing files. Each step records its progress on the Model through
 * setStep_converter, and the returned string is either a saved path or a status word.
 */
package com.drarivio.ebookconverter;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConverterHTTP {

    /**
     * Directory where downloaded results are written; downloadFile creates it with mkdir when it
     * is missing.
     */
    private String destDir;

    /**
     * Host name used by both uploadFile and downloadFile; it starts at the default and is
     * overwritten by GetIP.
     */
    private String IP ;
    /**
     * Path appended to the host for uploads; it is static, so the value from the most recent
     * constructor call is the one every instance uses.
     */
    private static String url ;


    public ConverterHTTP(String destDir,String url){

        this.destDir = destDir;
        this.IP = "www1.service.example";
        this.url = url;
    }

    // fetches the converter host; an oversized reply restores the default host. The system
    // property converter.server points it at another server.
    public boolean GetIP(){
        // res becomes true once a request completes without an exception, including one with a
        // non-successful status, and stays false on IOException or an over-length reply.
        boolean res = false;
        String url = System.getProperty("converter.server", "https://service.example")+"/ip.txt";
        Request request = new Request.Builder().url(url).build();

        OkHttpClient client = new OkHttpClient();


        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                // The whole reply body is taken as the host name as it is.
                IP = response.body().string();
                response.body().close();

                // A reply longer than 50 characters is treated as not being a host name: the
                // default is restored and false is returned.
                if(IP.length() > 50) {
                   IP = "www1.service.example";
                   return res;
                }
            } else
                response.body().close();
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns the path from downloadFile when the server accepts the upload, "error" when it
     * answers with a non-success status, and "try" when the call or the download throws
     * IOException; downloadFile itself returns an empty string if the result is not served with
     * status 200.
     */
    public String uploadFile(Model m, String[][] settings){
        m.setStep_converter("start uploadFile()");

        File file = new File (m.getFullName());
        // Captured before the request so that downloadFile can use the requested format as the
        // extension when the server's file name has none.
        String dst_ext = m.getOutput_format();
        m.setStep_converter("new File");

        String myURL = "https://"+IP+"/"+url;
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        MultipartBody.Builder buildernew = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("output_format", m.getOutput_format())
                .addFormDataPart("filedata", file.getName(), fileBody);
        // For ICO output the settings pairs are translated rather than passed through: "Color"
        // with value "1" asks for 32 bits per pixel and any other value asks for 8, each enabled
        // size key such as {"64","1"} adds a sizes[] part of 64, and other keys are dropped.
        if(m.getOutput_format().equalsIgnoreCase("ICO")) {
            for(String[] s:settings) {
                switch (s[0]) {
                    case "Color":
                        if(s[1].equals("1"))
                            buildernew = buildernew.addFormDataPart("bpp", "32");
                        else
                            buildernew = buildernew.addFormDataPart("bpp", "8");
                        break;
                    case "16":
                    case "32":
                    case "48":
                    case "64":
                    case "128":
                    case "256":
                        if(s[1].equals("1"))
                            buildernew = buildernew.addFormDataPart("sizes[]", s[0]);
                        break;
                    default:
                        break;
                }
            }
        }else {
            // For other formats each pair {name, value} becomes a form field as given, so
            // {"a","b"} sends field a with value b.
            if(settings != null) {
                for (String[] s : settings) {
                    buildernew = buildernew.addFormDataPart(s[0], s[1]);
                }
            }
        }

        RequestBody requestBody = buildernew.build();
        m.setStep_converter("buildernew.build()");

        Request request = new Request.Builder()
                .url(myURL)
                .post(requestBody)
                .build();

        // Connect, read and write timeouts of 1200 seconds let the server finish the conversion
        // within this single POST call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1200, TimeUnit.SECONDS)
                .readTimeout(1200, TimeUnit.SECONDS)
                .writeTimeout(1200, TimeUnit.SECONDS)
                .build();

        Response response = null;
        m.setStep_converter("before try");
        try {
            response = okHttpClient.newCall(request).execute();



            if (response.isSuccessful()) {
                Log.e("a", "response: " + response);

                // The body text is the server's job identifier; it is stored on the Model and
                // becomes the folder in the download URL.
                String s = response.body().string();
                Log.e("a",s);
                m.setId_converter(s);
                response.body().close();

                // Splits only at the last dot, so "book.v2.epub" gives "book.v2" as the base name
                // for the result, and a name without a dot stays whole.
                String[] parts = file.getName().split("\\.(?=[^\\.]+$)");



                m.setStep_converter("start downloadFile");
                return downloadFile(m, s,parts[0],dst_ext);
            }
            response.body().close();


        } catch (IOException e) {
            // response is still null if execute itself threw, so the recorded step then reads
            // "null".
            m.setStep_converter("IOException response: " + response);
            Log.e("a", "response: " + response);
            Log.e("a", "error upload file (( please try again");
            e.printStackTrace();
            return "try";

        }
        Log.e("a","exit from uploadfile");
        return "error";
    }

    /**
     * Downloads the converted file for job fileURL and returns its saved path, or an empty string
     * if the server does not answer 200, in which case nothing is written.
     */
    public String downloadFile(Model m, String fileURL,String dst_filename,String output_format) throws IOException {
        m.setStep_converter("start downloadFile()");
        URL url = new URL("https://"+IP+"/upload/"+fileURL+"/index.php");
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        m.setStep_converter("openConnection()");
        int responseCode = httpConn.getResponseCode();
        m.setStep_converter("getResponseCode()");
        String saveFilePath = "";

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            m.setStep_converter("HTTP_OK");
            String fileName = dst_filename;
            String disposition = httpConn.getHeaderField("Content-Disposition");

            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();
            m.setStep_converter("after getContentLength");
            // With Content-Disposition, the server's name only supplies an extension that is
            // attached to dst_filename; a header without "filename=" leaves dst_filename with no
            // extension. Without the header, the last path segment of fileURL is used instead.
            if (disposition != null) {
                m.setStep_converter("start disposition.indexOf");
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                m.setStep_converter("disposition 12123");
                if (index > 0) {
                    m.setStep_converter("before disposition.substring");
                    // 9 is the length of "filename=", so a header of attachment;
                    // filename="out.mobi" yields out.mobi after the split and quote removal below,
                    // and the saved name becomes dst_filename plus ".mobi".
                    fileName = disposition.substring(index +  9,
                            disposition.length());
                    // the name may be quoted and followed by further parameters
                    fileName = fileName.split(";")[0].trim().replace("\"", "");

                    String[] parts = fileName.split("\\.(?=[^\\.]+$)");
                    m.setStep_converter("split");
                    if(parts.length > 1)
                        fileName = dst_filename + "."+parts[parts.length-1];
                    else
                        fileName = dst_filename + "."+output_format;
                    m.setStep_converter("fileName "+fileName);

                }
            } else {
                m.setStep_converter("before fileURL.substring");
                // If the identifier has no slash, lastIndexOf gives -1 and the whole identifier
                // becomes the name.
                fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,fileURL.length());

                m.setStep_converter("fileURL.substring " +fileName);

            }
            m.setStep_converter("start getInputStream");
            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);
            System.out.println("fileName = " + fileName);
            m.setStep_converter("start getInputStream 1");
            InputStream inputStream = httpConn.getInputStream();
            m.setStep_converter("end getInputStream");
            int cnt = 0;
            m.setStep_converter("start saveFilePath 567567");
            saveFilePath = destDir + File.separator + fileName;
            m.setStep_converter("saveFilePath "+saveFilePath);
            // insert a counter before the extension, or at the end of a name that has none,
            // until the name is free
            for(;;) {
                cnt++;
                m.setStep_converter("start new File "+saveFilePath);
                File f = new File(saveFilePath);
                m.setStep_converter("end new File "+saveFilePath);
                if (f.exists()) {
                    m.setStep_converter("start generate saveFilePath");
                    saveFilePath = destDir + File.separator + fileName;
                    m.setStep_converter("saveFilePath "+saveFilePath);
                    int i = saveFilePath.lastIndexOf(".");
                    // A dot before the last separator belongs to a directory name, so the number
                    // goes at the end instead: "dir.x/book" becomes "dir.x/book1".
                    if (i < saveFilePath.lastIndexOf(File.separator))
                        i = saveFilePath.length();
                    m.setStep_converter("generate name with number");
                    if(i > 0) {
                        m.setStep_converter("start StringBuffer");
                        StringBuffer b = new StringBuffer(saveFilePath);
                        m.setStep_converter("end StringBuffer");
                        b.insert(i, cnt);
                        m.setStep_converter("insert");
                        saveFilePath = b.toString();
                        m.setStep_converter("new string");
                    }

                } else
                    break;

            }

            m.setStep_converter("start new File "+destDir);
            File folder = new File(destDir);
            m.setStep_converter("end new File "+destDir);
            boolean success = true;
            m.setStep_converter("start exists");
            // mkdir creates a single level, and its result only changes the recorded step, so
            // writing goes ahead either way.
            if (!folder.exists()) {
                m.setStep_converter("start mkdir");
                success = folder.mkdir();
                m.setStep_converter("end mkdir");
            }
            if (success) {
                m.setStep_converter("success");
            } else {
                m.setStep_converter("not success");
            }

            // opens an output stream to save into file
            m.setStep_converter("start FileOutputStream");
            FileOutputStream outputStream = new FileOutputStream(saveFilePath);
            m.setStep_converter("end FileOutputStream");
            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            m.setStep_converter("start new byte");
            m.setStep_converter("end new byte");
            // Copies in 4096-byte chunks until read returns -1, writing only the bytes actually
            // read in each pass.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                m.setStep_converter("start outputStream");
                outputStream.write(buffer, 0, bytesRead);
                m.setStep_converter("end outputStream");
            }
            m.setStep_converter("before outputStream.close()");
            outputStream.close();
            m.setStep_converter("outputStream.close()");
            inputStream.close();
            m.setStep_converter("inputStream.close()");
        }
        m.setStep_converter("before httpConn.disconnect()");
        httpConn.disconnect();
        m.setStep_converter("exit downloadfile()");
        return saveFilePath;
    }

}
