package com.velvevo.scant;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;

/**
 * Cette tache permet de récupérer une ou plusieurs référence Ant d'un projet Ant externe.<br>
 * Elle est principalement utile dans les imports de build.xml, car, pour qu'une référence provenant d'un import soit utilisée dans une tache
 * du build.xml, elle doit être surchargée soit dans le script importé, soit dans la tache Ant.<br><br>
 * Cette tache super simple permet de résoudre le problème : il suffit de l'ajouter en premier dans la tête du build.xml, après les éventuels
 * imports de properties; il est ainsi possible d'ajouter directement les références dans la tache Ant.<br><br>
 * 
 * Voici la méthode d'utilisation :<br><br>
 * 
 * 1) Ajout de la tache dan sle build.xml Ant (en général juste après les imports de properties):
 * <pre><code>
&lt;taskdef name="getAntRef" classname="com.velvevo.scant.AntRefFetch"/&gt;
  &lt;getAntRef antfile="${plugins.build.gf}/build.xml" refs="scenari.Libs, scenari.WebLibs"/&gt;
 * </code></pre>
 * 
 * 2) Utilisation de la tache
 * <pre><code>
&lt;target name="build-gwt" xmlns:rsrc="antlib:com.velvevo.scnt"&gt;
  &lt;runtarget target="build"/&gt;
  &lt;runtarget target="copy-business-resources"/&gt;
  &lt;runtarget target="copy-plugins-resources"/&gt;
  &lt;rsrc:composite-jar-archiver destfile="${build}/pluginsGwt.jar" refid="scenari.WebLibs"/&gt;

  &lt;getAntRef antfile="${gwt.build}/gwtCompile.xml" refs="scenari.gwtCompile"/&gt;
  &lt;rsrc:composite-jar-archiver destfile="${build}/gwt/finalWebApp.war" refid="scenari.gwtCompile"/&gt;
&lt;/target&gt;
* </code></pre>
 */
public class AntRefFetch extends Task {

  /**
   * Path of the build file to read. execute replaces it with the absolute path once the file is
   * resolved.
   */
  protected String fAntFile = null;
  protected String fRefs = null;
  protected String fPrefix = "";
  /**
   * Comma-separated names of parent properties to pass on. The exact value "*" passes all of them.
   */
  protected String fInheritProperties = "*";
  protected Project fFakeProject = null;
  
	/**
	 * Permet de récupérer les références d'un projet a partir de son build.xml.<br><br>
	 * 
	 * @see org.apache.tools.ant.Task#execute()
	 */
  @Override
	public void execute() throws BuildException {
    // vFile is null only when fAntFile is null, and the || below short-circuits before vFile is
    // dereferenced.
    final File vFile = this.fAntFile == null ? null : getProject().resolveFile(fAntFile);
    if (this.fAntFile == null || !vFile.exists()) throw new BuildException("Attribute antfile is required. It is undefined or unvalid", getLocation());
    this.fAntFile = vFile.getAbsolutePath();
    fFakeProject = getProject().createSubProject();               // cré un projet virtuel 
    fFakeProject.setJavaVersionProperty();                        // evite erreur Unable to determine JVM spec version
    fFakeProject.setInputHandler(getProject().getInputHandler()); // evite Unable to obtain input stream apres avoir chargé le projet et un InputHandler différencié
    // Passe les userProperties
    getProject().copyUserProperties(fFakeProject);
    //Passe toutes les propriétés du projet initial si elles ne sont pas déjà définies dans le fakeProject
    addAlmostAll(getProject().getProperties());
    // Set after inheritance, which skips ant.file, so the sub-project sees the file it loads
    // rather than the parent's.
    fFakeProject.setUserProperty("ant.file", fAntFile);
    // Parse le projet
    try {
      // Parses the file into the sub-project. Its references only exist to be copied after this
      // call.
      ProjectHelper.configureProject(fFakeProject, vFile);
    } catch (final BuildException ex) {
      // Reports the failure at this task's location in the calling build file.
      throw ProjectHelper.addLocationToBuildException(ex, getLocation());
    }
    // Copie les references dans le projet mère
    if (fRefs != null) {
      // Empty tokens are skipped and names are trimmed. A name the sub-project does not define is
      // ignored silently.
      final StringTokenizer vSt = new StringTokenizer(fRefs,",");
      while (vSt.hasMoreTokens()) {
        String vName = vSt.nextToken().trim();
        Object vValue = fFakeProject.getReference(vName);
        if (vValue != null) { 
          // The same object is registered under the prefixed id; prefix "ext." and ref
          // "scenari.Libs" give "ext.scenari.Libs". An id already in the parent is replaced.
          getProject().addReference(fPrefix+vName, vValue);
        }      
      }
    }
	}
  
  
  /**
   * Ajoute toutes les valeurs différentes de basedir et ant.file de pProps a fakeProject si elles n'existent pas déjà.
   */
  protected void addAlmostAll(Hashtable pProps) {
    // Entries are not trimmed, so "a, b" matches "a" and " b", not "b".
    List < String > vInheritProperties = Arrays.asList(fInheritProperties.split(","));  // prend les propriétés à héritées
    for (final Enumeration e = pProps.keys(); e.hasMoreElements(); ) {
      final String vKey = e.nextElement().toString();
      // basedir and ant.file are never inherited, even when listed, so the sub-project keeps the
      // values tied to the file it parses.
      if ((("*".equals(fInheritProperties) || vInheritProperties.contains(vKey)) && !"basedir".equals(vKey)) && !"ant.file".equals(vKey)) {  // limite la récupération des propriété à celle indiquée par user ou toute à part basedir et ant.file
        final String vValue = pProps.get(vKey).toString();
        // Values already present, such as the copied user properties, win over the parent's
        // ordinary properties.
        if (fFakeProject.getProperty(vKey) == null) {
          fFakeProject.setNewProperty(vKey, vValue);
        }
      } 
    }
  }
  
  
/**
 * Renseigne les références que l'on souhaite récupérer<br>
 * Si vous le souhaiter, vous pouvez en séparer plusieurs par une virgule.
 * @param pRefs
 */
 public void setRefs(String pRefs) {
   fRefs = pRefs;
 }
  
  /**
   * Permet de renseigner un préfixe l'id de chaque référence importée.<br>
   * Par défaut, il n'existe pas.
   * @param pPrefix
   */
  public void setPrefix(String pPrefix) {
    fPrefix = pPrefix;
  }
  
/**
 * Renseigne le chemin compler du buildantfile a partir duquel il faut récupérer les idref
 * @param pAntFile
 */
 public void setAntfile(String pAntFile) {
   fAntFile = pAntFile;
 }
 
 /**
  * Indique quelles propriétés du projet mère sont héritées par le fakeProject (séparées par une virgule, "*" pour toutes).
  * @param pInheritProperties
  */
  public void setInheritProperties(String pInheritProperties) {
    fInheritProperties = pInheritProperties;
  }
 
}
