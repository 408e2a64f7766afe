/*
 * Reads JSON text from a file, a resource or the value of an Ant property, and turns every scalar
 * into an Ant property. Each property name is the dot-joined path of object keys and array
 * indices, optionally under a prefix. JsonReader streams events to an anonymous handler that keeps
 * the current path in a deque: keys push strings, each array pushes a counter that every element
 * increments, and each scalar is stored before its key is popped. For example, with prefix "cfg",
 * {"a":[1,{"b":true}]} gives cfg.a.0=1 and cfg.a.1.b=true.
 */
package com.velvevo.scant;

import com.velvevo.utils.IJsonHandler;
import com.velvevo.utils.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.PropertyResource;

/**
 * Task to read in a json file and map it to ant properties.
 *
 */
public class JsonProperty extends Task {

  /** Obtient une String depuis un reader, puis ferme le reader.
   * @param pReader
   * @return
   * @throws IOException
   */
  public static final String buildString(final Reader pReader) throws IOException {
    // Reads in chunks of 8096 chars until read returns -1. The finally block closes the reader
    // even when reading throws.
    try {
      final StringBuilder vBuf = new StringBuilder();
      final char[] vChars = new char[8096];
      int vNbRead = 0;
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) vBuf.append(vChars, 0, vNbRead);
      }
      return vBuf.toString();
    } finally {
      pReader.close();
    }
  }

  /**
   * Joint une collection en une unique chaine de caractere, chaque élément étant séparé par pSeparator
   *
   * @param pColl : la collection à joindre
   * @param pBuf : le buffer en sortie ou s'appendre les catégorie de donnée
   * @param pSeparator : la sting de séparation entre 2 éléments
   * @param pIfNull : si un élément est null, la string pIfNull y est appendue.
   * @return pBuf
   */
  public static Appendable join(final Collection pColl, final Appendable pBuf, final String pSeparator, final String pIfNull) {
    // A null collection returns pBuf unchanged. The separator goes before every element except the
    // first, and null elements are written as pIfNull. For example, the path [cfg, a, 0] with "."
    // gives "cfg.a.0". The checked IOException from Appendable is rethrown as a RuntimeException.
    try {
      if (pColl == null) return pBuf;
      boolean vFirst = true;
      for (final Object vObject : pColl) {
        if (vFirst) vFirst = false;
        else pBuf.append(pSeparator);
        pBuf.append(vObject == null ? pIfNull : vObject.toString());
      }
      return pBuf;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Holds whichever source setFile, setSrcResource or setJsonProp set last.
   */
  protected Resource fSrc;
  protected String fPrefix = "";

  public void setFile(final File pSrc) {
    setSrcResource(new FileResource(pSrc));
  }

  public void setSrcResource(final Resource pSrc) {
    if (pSrc.isDirectory()) throw new BuildException("The source can't be a directory.");
    fSrc = pSrc;
  }

  public void setJsonProp(final String pJsonProp) {
    // Takes the name of a property. PropertyResource reads its value when execute runs.
    fSrc = new PropertyResource(getProject(),pJsonProp);
  }

  public void setPrefix(final String pPrefix) {
    fPrefix = pPrefix;
  }

  @Override
  public void execute() throws BuildException {
    final Resource vSrc = fSrc;
    if (vSrc == null) {
      throw new BuildException("JsonProperty task requires a source resource");
    }
    try {
      log("Loading " + vSrc, Project.MSG_VERBOSE);
      // A missing source is only logged at verbose level and does not fail the build.
      if (vSrc.isExists()) {
        final String vContent;
        if (vSrc instanceof PropertyResource) {
          vContent = ((PropertyResource)vSrc).getValue();
        } else {
          vContent = buildString(new InputStreamReader(vSrc.getInputStream(), "UTF-8"));
        }
        final ArrayDeque<Object> vKey = new ArrayDeque<>();
        if(fPrefix!=null) {
          // One trailing dot is dropped, so "cfg." and "cfg" give the same names. An empty or null
          // prefix adds nothing, and names start at the first key.
          if(fPrefix.endsWith(".")){
            fPrefix = fPrefix.substring(0,fPrefix.length()-1);
          }
          if(!fPrefix.isEmpty()) vKey.add(fPrefix);
        }
        (new JsonReader(new IJsonHandler() {

          @Override
          public void startObject() {
            startValue();
          }

          @Override
          public void startArray() {
            startValue();
            // Starts at -1 so that the first element's startValue turns it into index 0.
            vKey.addLast(-1);
          }

          @Override
          public void setString(final CharSequence pValue) {
            set(pValue.toString());
          }

          @Override
          public void setNumber(final double pValue) {
            // Integral values lose the fraction: 3.0 becomes "3", while 2.5 stays "2.5".
            final long vLongVal = (long)pValue;
            if(vLongVal == pValue) {
              set(Long.valueOf(vLongVal).toString());
            } else {
              set(Double.valueOf(pValue).toString());
            }
          }

          // A JSON null becomes a property with an empty value.
          @Override
          public void setNull() {
            set("");
          }

          @Override
          public void setKey(final CharSequence pKey) {
            vKey.addLast(pKey.toString());
          }

          @Override
          public void setBoolean(final boolean pValue) {
            set(Boolean.toString(pValue));
          }

          @Override
          public void endObject() {
            endValue();
          }

          @Override
          public void endArray() {
            // Pops the array's index counter, then endValue pops the key that named the array.
            vKey.pollLast();
            endValue();
          }

          // When the parent is an array, bumps its counter so that each element, scalar or
          // container, gets the next index.
          protected void startValue() {
            final Object vLast = vKey.peekLast();
            if(vLast instanceof Integer) {
              vKey.pollLast();
              vKey.addLast(((Integer)vLast) + 1);
            }
          }

          // Drops the key of the finished value. Inside an array the counter stays for the next
          // element.
          protected void endValue() {
            final Object vLast = vKey.peekLast();
            if(vLast instanceof String) {
              vKey.pollLast();
            }
          }

          protected void set(final String pValue) {
            startValue();
            // setNewProperty leaves an already defined property unchanged.
            getProject().setNewProperty(join(vKey, new StringBuilder(), ".", "").toString(), pValue);
            endValue();
          }

        })).parseValue(vContent);
      } else {
        log("Unable to find property resource: " + vSrc, Project.MSG_VERBOSE);
      }
    } catch (final IOException ioe) {
      // Read failures and parse failures are reported under different messages.
      throw new BuildException("Failed to load " + vSrc, ioe);
    } catch (final Exception e) {
      throw new BuildException("Failed to parse " + vSrc, e);
    }
  }
}
