/*
 * Rebuilds the shared movie tree in MovieTab.model so that movies are grouped under folders by
 * year, main genre or director, or resets it to a bare root for "No categorization". Each grouping
 * option takes a breadth-first enumeration of the current tree, swaps in a new "Movies" root and
 * adds one folder per value from MovieUtilities. It then walks the old nodes and copies each movie
 * leaf, keeping its name and id, into every folder whose name matches that movie's key. An option
 * string that matches none of the four branches leaves the tree unchanged.
 */
package movies;

import java.util.ArrayList;
import java.util.Enumeration;

public class TreeCategorizator
{
	/**
	 * The option must be non-null, since it is compared with equals; any exception from
	 * MovieUtilities or the tree model is passed on to the caller.
	 */
	public static void cateogrize(String option) throws Exception 
	{
		if(option.equals("No categorization"))
		{
			// Only an empty root is installed here, and filling the tree is left to
			// MovieBackupUtils.synchronizeTree.
			MovieTab.model.setRoot(new MovieNode("Movies"));
			// With asksAllowsChildren on, the model treats a node as a leaf only when it disallows
			// children, so an empty folder still shows as a folder.
			MovieTab.model.setAsksAllowsChildren(true);
			MovieBackupUtils.synchronizeTree();
		}
		else if(option.equals("Year"))
		{	
			ArrayList<String> years = MovieUtilities.getYears();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			// The enumeration is taken before the root is replaced, so it walks the old, now
			// detached tree and still reaches every movie while the new tree is built.
			Enumeration<?> nodes = root.breadthFirstEnumeration();
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);	
			root = (MovieNode)MovieTab.model.getRoot();
			for(String y : years)
			{
				MovieNode new_node = new MovieNode(y);
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount());
			}
			while(nodes.hasMoreElements())
			{
				MovieNode node = (MovieNode)nodes.nextElement();
				// Movie nodes are the non-root nodes that disallow children; old folder nodes are
				// skipped, so movies are regrouped whatever folders they were in before.
				if(!node.isRoot() && !node.getAllowsChildren())
				{
					String name = node.getUserObject().toString();
					// The year is the text between the last "(" and the final character, so "Alien
					// (1979)" gives substring(7, 11), which is "1979". A name with no "(" gives
					// lastIndexOf -1, and the result is the whole name minus its last character.
					String year = name.substring(name.lastIndexOf("(")+1, name.length()-1);

					Enumeration<?> folderNodes = root.breadthFirstEnumeration();
					while(folderNodes.hasMoreElements())
					{
						MovieNode folderNode = (MovieNode)folderNodes.nextElement();
						// Only folder nodes are tested; movie copies added earlier disallow
						// children, so they are never taken for folders.
						if(folderNode.getAllowsChildren() && !folderNode.isRoot())
						{
							String folderName = folderNode.getUserObject().toString();
							if(folderName.equals(year))
							{
								// A fresh node is made instead of moving the old one, so the old
								// enumeration is not disturbed. A movie whose key matches no
								// folder is left out of the new tree.
								MovieNode newNode = new MovieNode(node.getUserObject().toString());
								newNode.setId(node.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, folderNode, folderNode.getChildCount());
								root = (MovieNode)MovieTab.model.getRoot();
							}		
						}						
					}					
				}
			}	
		}
		else if(option.equals("Genre"))
		{	
			ArrayList<String> genres = MovieUtilities.getMainGenres();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			Enumeration<?> nodes = root.breadthFirstEnumeration();
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);	
			root = (MovieNode)MovieTab.model.getRoot();
			for(String y : genres)
			{
				MovieNode new_node = new MovieNode(y);
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount());
			}
			while(nodes.hasMoreElements())
			{
				MovieNode node = (MovieNode)nodes.nextElement();
				if(!node.isRoot() && !node.getAllowsChildren())
				{
					// The genre comes from the movie's id instead of its displayed name.
					String genre = MovieUtilities.getMainGenre(node.getId());

					Enumeration<?> folderNodes = root.breadthFirstEnumeration();
					while(folderNodes.hasMoreElements())
					{
						MovieNode folderNode = (MovieNode)folderNodes.nextElement();
						if(folderNode.getAllowsChildren() && !folderNode.isRoot())
						{
							String folderName = folderNode.getUserObject().toString();
							if(folderName.equals(genre))
							{
								MovieNode newNode = new MovieNode(node.getUserObject().toString());
								newNode.setId(node.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, folderNode, folderNode.getChildCount());
								root = (MovieNode)MovieTab.model.getRoot();
							}		
						}						
					}					
				}
			}	
		}
		else if(option.equals("Director"))
		{	
			ArrayList<String> genres = MovieUtilities.getDirectors();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			Enumeration<?> nodes = root.breadthFirstEnumeration();
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);	
			root = (MovieNode)MovieTab.model.getRoot();
			for(String y : genres)
			{
				MovieNode new_node = new MovieNode(y);
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount());
			}
			while(nodes.hasMoreElements())
			{
				MovieNode node = (MovieNode)nodes.nextElement();
				if(!node.isRoot() && !node.getAllowsChildren())
				{
					// The director is looked up by the movie's id; movies whose director matches
					// no folder name are dropped.
					String director = MovieUtilities.getDirector(node.getId());

					Enumeration<?> folderNodes = root.breadthFirstEnumeration();
					while(folderNodes.hasMoreElements())
					{
						MovieNode folderNode = (MovieNode)folderNodes.nextElement();
						if(folderNode.getAllowsChildren() && !folderNode.isRoot())
						{
							String folderName = folderNode.getUserObject().toString();
							if(folderName.equals(director))
							{
								MovieNode newNode = new MovieNode(node.getUserObject().toString());
								newNode.setId(node.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, folderNode, folderNode.getChildCount());
								root = (MovieNode)MovieTab.model.getRoot();
							}		
						}						
					}					
				}
			}	
		}	
	}
}
