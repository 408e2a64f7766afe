/*
 * Checks whether a write made by another JVM to a file is seen by this process, and whether the
 * file's last-modified time moves, in three modes: no sync, sync of data only, and sync of data
 * and metadata. The Ant task fills the file with ten bytes, starts a child Java process that runs
 * this class's main on the same file, and the two take turns, one character at a time, over the
 * child's stdin and stdout. In each step the child overwrites byte 0 with the step character and
 * echoes it. The parent then checks the timestamp, reads byte 0 back and sends the next order. All
 * step results are logged together at info level.
 */
package com.velvevo.scant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

public class CheckFsSynch extends Ant {

  /**
   * execute casts this to FileResource, so any other kind of resource fails with a
   * ClassCastException.
   */
  protected Resource fFile;

  public Resource getFile() {
     return fFile;
  }

  public void setFile(Resource pFile) {
    this.fFile = pFile;
  }

  protected static final boolean ISWIN;
  static{
    final String vOs = System.getProperty("os.name").toLowerCase();
    ISWIN = vOs.startsWith("windows");
  }

  @Override
  public void execute() throws BuildException {
    try {
      final File vFileToTest = ((FileResource) fFile).getFile();
      // createNewFile returns false when the file already exists, so an old file is deleted first.
      if (vFileToTest.exists()) vFileToTest.delete();
      if(!vFileToTest.createNewFile()) throw new BuildException("Unable to create file : " + vFileToTest);

      // Ten 'x' bytes, so a first byte still read as 'x' shows that the child's write was not
      // seen.
      Files.write(vFileToTest.toPath(),new byte[]{'x','x','x','x','x','x','x','x','x','x'});

      // Baseline timestamp that the first readStep compares against.
      long vLastM = vFileToTest.lastModified();

      final String vJavaExe = new File(System.getProperty("java.home") + (ISWIN ? "/bin/javaw" : "/bin/java")).getCanonicalPath();
      final List < String > vCmds = new ArrayList< >();
      vCmds.add(vJavaExe);
      vCmds.add("-cp");
      // The child gets Ant's system classpath so that it can load this class.
      vCmds.add(new Path(getProject()).concatSystemClasspath().toString());
      vCmds.add("com.velvevo.scant.CheckFsSynch");
      vCmds.add(vFileToTest.getCanonicalPath());

      final Process vProcess = Runtime.getRuntime().exec(vCmds.toArray(new String[vCmds.size()]));

      // Drains the child's stderr on its own thread so the child cannot block on a full error
      // pipe. The collected text is logged once the stream ends.
      new Thread(){
        @Override
        public void run() {
          final StringBuilder vSb = new StringBuilder();
          try {
            for(int vR = vProcess.getErrorStream().read(); vR>=0; vR = vProcess.getErrorStream().read()){
              vSb.append((char)vR);
            }
            if(vSb.length()>0) {
              getProject().log("Other process error : " + vSb.toString());
            }
          } catch (final IOException e) {
            e.printStackTrace();
          }
        }
      }.start();

      final StringBuilder vResult = new StringBuilder();

      // The child writes '0' without being asked. Every later step is released by the parent's
      // order: '1', then '2', then 'x', which tells the child to close the channel and exit.
      vLastM = readStep('0', " no synch", vFileToTest, vLastM, vProcess, vResult);
      vProcess.getOutputStream().write('1');
      vProcess.getOutputStream().flush();

      vLastM = readStep('1', "synch datas only", vFileToTest, vLastM, vProcess, vResult);
      vProcess.getOutputStream().write('2');
      vProcess.getOutputStream().flush();

      vLastM = readStep('2', "synch datas and metas", vFileToTest, vLastM, vProcess, vResult);
      vProcess.getOutputStream().write('x');
      vProcess.getOutputStream().flush();

      try {
        vProcess.waitFor();
      } catch (final InterruptedException e) {
        Thread.interrupted();
      }
      // A non-zero exit comes from the child's catch block, which calls System.exit(1).
      if(vProcess.exitValue()!=0) throw new BuildException("Other process not closed correctly : " + vProcess.exitValue());

      getProject().log(this, vResult.toString(), Project.MSG_INFO);
    } catch (final IOException e) {
      throw new BuildException(e);
    }


  }

  /**
   * Reads one byte from the child's stdout and fails if it is not pChar. It then records whether
   * lastModified differs from pLastM and whether a fresh stream reads pChar at byte 0. The new
   * timestamp is returned as the baseline for the next step, for example "Step 1 : synch datas
   * only : last modif updated : true".
   */
  protected long readStep(char pChar, String pDescStep, File pFileToTest, long pLastM, Process pProcess, final StringBuilder pResult) throws IOException, FileNotFoundException {
    int vRead = pProcess.getInputStream().read();
    if(vRead == pChar) {
      long vNewModif = pFileToTest.lastModified();
      pResult.append("Step "+pChar+" : "+pDescStep+" : last modif updated : "+ (pLastM != vNewModif) + "\n");
      pLastM = vNewModif;

      try(InputStream vIn =  new FileInputStream(pFileToTest)){
        pResult.append("stream '"+pChar+"' : ");
        int vSynchedDatas = vIn.read();
        pResult.append(vSynchedDatas==pChar? "ok\n" : "NOK : " + (char)vSynchedDatas + "\n");
      }
    } else {
      throw new BuildException("Other process do not respond correctly : " + (char)vRead + " instead of " + pChar);
    }
    return pLastM;
  }

  /**
   * Processus fils : écrit dans le fichier passé en argument selon les ordres reçus sur l'entrée standard.
   */
  public static void main(String[] pArgs) {
    try {
      java.nio.file.Path vPath = Paths.get(pArgs[0]);
      // Opened for WRITE without truncation, so the ten bytes remain and only byte 0 is replaced
      // each time.
      FileChannel vChannel = FileChannel.open(vPath,StandardOpenOption.WRITE);
      ByteBuffer vBuff = ByteBuffer.allocate(1);

      writeTest('0', false, false, vChannel, vBuff);

      // Only the order '1' runs the data-only step; any other byte skips it.
      int vOrder = System.in.read();
      if(vOrder == '1') writeTest('1', true, false, vChannel, vBuff);

      vOrder = System.in.read();
      if(vOrder != '2') throw new Exception("Other process wait for '2' but received : " + vOrder);
      writeTest('2', true, true, vChannel, vBuff);

      System.out.print('2');

      vOrder = System.in.read();
      if(vOrder != 'x') throw new Exception("Other process wait for 'x' but received : " + vOrder);

      vChannel.close();
    } catch(Exception e) {
      e.printStackTrace(System.err);
      System.out.print('2');
      System.exit(1);
    }
  }

  /**
   * Waits 500 ms, then writes pChar at position 0. When pSynch is set, force(pSynchMetas) flushes
   * the content, and the metadata too when pSynchMetas is true. The echo to stdout is sent only
   * after the write and the sync, which tells the parent the step is finished.
   */
  protected static void writeTest(char pChar, boolean pSynch, boolean pSynchMetas, FileChannel pChannel, ByteBuffer pBuff) throws IOException {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {}
    // The first rewind lets put store the byte at index 0, and the second resets the position so
    // write sends that single byte.
    pBuff.rewind();
    pBuff.put((byte)pChar);
    pBuff.rewind();
    pChannel.position(0);
    pChannel.write(pBuff);
    if(pSynch) pChannel.force(pSynchMetas);
    System.out.write(pChar);
    System.out.flush();
  }

}
