/*
 * Ant task that builds one manifest-only executable jar per file matched by its filesets, runnable
 * against the build tree. execute first calls validate, which sets the default jar name and
 * requires at least one fileset and one filelist. For each matched file it builds a Path from the
 * fileset base directory, the optional property file and every filelist entry. ManifestClassPath
 * turns that Path into a jar-relative classpath held in a project property, which the Jar task's
 * manifest then reads.
 */
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestClassPath;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.types.FileList;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;

public class CreateExecutableDemosJars extends Task
{
	/**
	 * Each file matched here yields its own jar, and its path gives the class name.
	 */
	private Vector<FileSet> filesets = new Vector<FileSet>();
	/**
	 * Every entry of every filelist goes into the Class-Path of every jar built.
	 */
	private Vector<FileList> filelists = new Vector<FileList>();
	private String jarFileName;
	/**
	 * Optional; when set it follows the base directory on the classpath.
	 */
	private File inventorPropertyFile;
	
	public void setJarFileName(String jarFileName) {
		this.jarFileName = jarFileName;
	}

	public String getJarFileName() {
		return jarFileName;
	}
	
	public File getInventorPropertyFile() {
		return inventorPropertyFile;
	}


	public void setInventorPropertyFile(File inventorPropertyFile) {
		this.inventorPropertyFile = inventorPropertyFile;
	}


	public void addFileset(FileSet fileset)
    {
        filesets.add(fileset);
    }

    public void setFilesets(Vector<FileSet> filesets)
    {
        this.filesets = filesets;
    }

    public Vector<FileSet> getFilesets()
    {
        return filesets;
    }

    public void setFilelists(Vector<FileList> filelists)
    {
        this.filelists = filelists;
    }

    public Vector<FileList> getFilelists()
    {
        return this.filelists;
    }

    public void addFilelist(FileList filelist)
    {
        filelists.add(filelist);
    }

	private void validate()
	{
		
		if(jarFileName == null)
			jarFileName= "main.jar";
		
		// Replacing the lists through the setters with empty vectors also fails here.
		if(filesets.size() <1) throw new BuildException("fileset not sets");
		
		if(filelists.size() <1) throw new BuildException("jar filelist not set");
	}
	

	
	public void execute() throws BuildException
	{
		validate();
		
		Iterator<FileSet> fileSetIterator = filesets.iterator();
		while(fileSetIterator.hasNext())
		{
			FileSet fileSet = fileSetIterator.next();

			DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
			String[] files = ds.getIncludedFiles();
			File baseDir = fileSet.getDir(getProject());
			for(int i=0; i<files.length; i++)
			{
				File classfile = new File(baseDir, files[i]);
				
				// one executable jar per class, placed next to the class file
				File jarfile = new File(classfile.getParentFile(), jarFileName);
				// Cuts at the first dot, so "demo/Foo.class" becomes "demo.Foo".
				String classname = files[i].substring(0, files[i].indexOf(".")).replace(File.separatorChar, '.'); 
				
				// A fresh Path per file keeps entries from piling up across iterations.
				Path classpath = new Path(getProject());
				
				// The jar gets no files of its own, only a manifest, so classes load from this
				// base directory.
				classpath.createPathElement().setLocation(baseDir);
				
				if(inventorPropertyFile != null)
				{
					classpath.createPathElement().setLocation(inventorPropertyFile);
				}
				
				Iterator<FileList> iterator = filelists.iterator();
				while(iterator.hasNext()) {
					FileList fl = iterator.next();
					Iterator it = fl.iterator();
					
					while(it.hasNext()) {
						// The cast expects each FileList entry to be a FileResource.
						FileResource fr = (FileResource) it.next();
						classpath.createPathElement().setLocation(fr.getFile());
					}
				}
				
				// One property per class, since Ant properties cannot be overwritten once set.
				String name = classname+".jar.classpath";
				ManifestClassPath mcp = new ManifestClassPath();
				mcp.setProject(getProject());
				
				mcp.setProperty(name);
				mcp.setJarFile(jarfile);
				// Entries more than eight parent directories above the jar's directory make
				// ManifestClassPath fail.
				mcp.setMaxParentLevels(8);
				mcp.addClassPath(classpath);
				
				// This must run before the property is read for the manifest.
				mcp.execute();
				
				try
				{
					Manifest mf = new Manifest();
					mf.addConfiguredAttribute(new Manifest.Attribute("Main-Class", classname));
					
					mf.addConfiguredAttribute(new Manifest.Attribute("Class-Path", getProject().getProperty(name)));
					
					
					Jar jar = new Jar();
					jar.setProject(getProject());
					jar.setDestFile(jarfile);
					jar.addConfiguredManifest(mf);
					jar.execute();

				}
				catch(ManifestException me)
				{
					
					// Errors from manifest attributes become a build failure naming the jar.
					throw new BuildException("Unable to configure manifest for "+jarfile.getAbsolutePath());
				}
			}
		}
	}
}
