/*
 * Reads the binary AndroidManifest.xml out of an APK and collects each activity and receiver with
 * the intent actions declared inside it. readManifest resets the shared state, then streams the
 * manifest through a BxmlParser whose listener sees each element start. Any component tag closes
 * the open component, an activity or receiver tag opens a new one, and action tags add to the open
 * one. finishComponent drops a closed component that gathered no actions, so after a complete
 * parse components holds only activities and receivers with at least one action.
 */
package ccc71.at.data;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import ccc71.bxml.Attribute;
import ccc71.bxml.BxmlParser;
import ccc71.bxml.Element;
import ccc71.bxml.ParseListener;

public final class ApkManifestParser {
	/**
	 * One activity or receiver: its full class name and the names of the actions declared under
	 * it.
	 */
	public static final class ManifestComponent {
		public ArrayList<String> actions = new ArrayList<String>();
		public String name;
	}
	
    public ArrayList<ManifestComponent> components = new ArrayList<ManifestComponent>();
    /**
     * The component now collecting actions; null outside an activity or receiver.
     */
    ManifestComponent currentComponent = null;
    public String packageName;

    /**
     * Removes the open component from the list if it ended without actions, then clears it so
     * later actions attach to nothing.
     */
    private void finishComponent() {
    	if (currentComponent != null && currentComponent.actions.size() == 0)
    		components.remove(currentComponent);
    	currentComponent = null;
    }

    /**
     * Returns false only for a null package name or when the archive can't be opened; a parse failure is
     * logged and still returns true with whatever was read. The jar opened is apkPath, while packageName
     * becomes the prefix for relative component names.
     */
    public final boolean readManifest(final String packageName, String apkPath) {
    	if (packageName == null)
    		return false;
    	this.packageName = packageName;
    	
    	currentComponent = null;
    	components.clear();
    	
		JarFile jar = null;
		InputStream stream = null;
    	try {
            final ParseListener listener = new ParseListener() {
            	String currentTag = null;
            	
            	
				@Override
				public void onElement(Element element) {
	            	currentTag = element.tagName;
	            	// Service, provider and alias tags also close the open component, so actions
	            	// inside them are not added to a preceding activity or receiver.
	            	if (currentTag.equals("activity") || currentTag.equals("receiver") || currentTag.equals("service")
	            			|| currentTag.equals("provider") || currentTag.equals("activity-alias"))
	            		finishComponent();
            		if (currentTag.equals("activity") || currentTag.equals("receiver")) {
            			currentComponent = new ManifestComponent();
            			ArrayList<Attribute> attributes = element.attributes;
                		for (int i = 0; i < attributes.size(); ++i) {
                			Attribute attribute = attributes.get(i);
                			// Relative names get the package prefix: with package "p.q", ".Main"
                			// and "Main" both become "p.q.Main", while "a.b.Main" is kept. Without
                			// a name attribute the name stays null.
                			if (attribute.name.equals("name")) {
                				currentComponent.name = attribute.value;
                				//prefix relative component names
                				if (currentComponent.name.startsWith("."))
                					currentComponent.name = ApkManifestParser.this.packageName + currentComponent.name;
                				else
	                				if (!currentComponent.name.contains("."))
	                					currentComponent.name = ApkManifestParser.this.packageName + "." + currentComponent.name;
                				break;
                			}
                		}
                		// Added at once, and removed later by finishComponent if no action
                		// follows.
                		components.add(currentComponent);
            		}
            		else
	            		if (currentTag.equals("action")) {
	            			// Actions outside an activity or receiver are ignored.
	            			if (currentComponent != null) {
	                    		ArrayList<Attribute> attributes = element.attributes;
	                    		for (int i = 0; i < attributes.size(); ++i) {
	                    			Attribute attribute = attributes.get(i);
	                    			if (attribute.name.equals("name")) {
	                    				currentComponent.actions.add(attribute.value);
	                    			}
	                    		}
	            			}
	            		}
				}

				@Override
				public void onNamespaceEnd() {
					// Decided for the last open component; a component with no actions is dropped
					// from the list.
					finishComponent();
				}
			};

			jar = new JarFile(apkPath);
			ZipEntry entry = jar.getEntry("AndroidManifest.xml");
			stream = jar.getInputStream(entry);
			try {
				BxmlParser bxml = new BxmlParser(listener);
		    	bxml.parse(stream);
			}
			catch (Exception e) {
				Log.w("android_tuner", "Fail to parse Android Manifest.xml from APK " + packageName, e);
			}
    	}
    	catch (Error error) {
    		Log.e("android_tuner", "Failed to open manifest.xml from APK " + packageName);
        	System.gc();
    		return false;
    	}
    	catch (Exception e) {
    		Log.e("android_tuner", "Failed to open manifest.xml from APK " + packageName, e);
    		return false;
    	}
		finally {
			// Closes the stream, then the archive, ignoring close errors so both are attempted.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
	    	if (jar != null) {
		    	try {
					jar.close();
				} catch (IOException e) {
				}
	        }
		}
    	return true;
    }
}
