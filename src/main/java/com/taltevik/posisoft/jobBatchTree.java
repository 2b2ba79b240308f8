package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

// maintains separate set of dbjobs, dbbatches and jobBatchLinks
// optimized for change detection and efficient updating

public class jobBatchTree {

    enum jbTreeOptionType {job,batch}    
    Tree tree;
    private HashMap<String, jbtItemJob  >  jobElements = new HashMap <String, jbtItemJob>(); // job items by job id
    private HashMap<String, jbtItem  > batch2Elements = new HashMap <String, jbtItem>(); // batch display data by batch uid
    private HashMap<String, jbtItem  > bjElements = new HashMap <String, jbtItem>(); // link items by "job:batch" key

    jbtItemJob root = new jbtItemJob(); // virtual root object
    HashSet<String> expanded; // list of expanded treeitems, copy of local table refreshed on each entry
    ArrayList<job> jobs; // local copy of jobs table refreshed when jobs change
    ArrayList<jobBatchLink> links; // local copy of jobBatchLink table refreshed when links or contents of jobs or each batch in links change

    // holds a list of parent-jobs that need a dummy child node for expand box
    HashSet<String> parentJobs = new HashSet<String>(); 
    
    // waits until certain number of updates are completed before packing
    // packing triggered by updates with actual data changes.
    // limited in number of continuous packings to avoid cpu explosion on empty filter conditions    
    boolean packRequired;  
    /**
     * Counts the updates that sized the columns. Sizing stops once this reaches 2, and the
     * constructor's update is the first.
     */
    int packed;
    
    // sort direction currently shown; the requested direction lives in utilTable
    boolean sortDirection;
    
    // keeping sort field and search term in this scope allows all other filter elements
    // to be updated and executed without forcing a search update. Also allows for rapid switching between sort order without
    // repacking.
    
    String currentSort;
    String currentSearch;
    
    // cache of loaded batches
    // only loaded at tree initialization and when a search term changes
    ArrayList<batch> cachedBatches;
    
    Color yellow;
    
    
    /**
     * Display state for one tree row: the column texts last computed and the TreeItem showing
     * them, if any. Batch entries and link rows use this type, and job rows use the subclass.
     */
    private static class jbtItem {
        boolean textChanged = true; // true when cell contents change from the previous display
        String activeDisplay[]; // element that is currently shown with text
        TreeItem UILocation; // if non-null, refresh and changed will result in updating of local tree element with updates    
    
        /**
         * Link rows start from their batch's data. The array is cloned so that writing the
         * link-only columns 3 and 7 never alters the shared batch entry. A null source gives a
         * blank 10-slot array marked as changed.
         */
        public void insertBatchData(jbtItem source) {
            if (source == null) {
                textChanged = true;
                activeDisplay = new String[10];
            } else {
                textChanged = source.textChanged;
                activeDisplay = source.activeDisplay.clone();
            }    
        }
    }
    
    /**
     * Job row. recursiveCheck compares activeChildren with the freshly computed child list, and
     * any difference disposes and rebuilds that level.
     */
    private static class jbtItemJob extends jbtItem {
        ArrayList<String> activeChildren = new ArrayList<String>(); // ids of the children currently shown under this item
        public jbtItemJob () {
            
        }       
    }
    
    /**
     * Builds the tree inside group and runs a first update with no search term and a fresh batch
     * load, so cachedBatches is filled before any cached update.
     */
    jobBatchTree(Group group, HashSet<String> expanded, String sortOn) {
        tree = utilTable.initJobBatchTree(group);
       
        // initialize initial search term and contents for first update.
        currentSort = "";
        currentSearch = "";
        packed = 0;
        
        yellow = new Color(group.getDisplay(),255,255,216);
        
        GC gc = new GC(tree);
        Point p = gc.textExtent("012345678901234567890123456789");
        tree.getColumn(0).setWidth((int) (p.x * 1.1));
        gc.dispose();
            
        update(expanded, null,sortOn,false);
    }
    
    void clearAll() {
        System.out.println("clear all job batch tree");
        tree.removeAll();
        jobElements = new HashMap <String, jbtItemJob>(); // job items by job id
        batch2Elements = new HashMap <String, jbtItem>(); // batch display data by batch uid
        bjElements = new HashMap <String, jbtItem>(); // link items by "job:batch" key
        root = new jbtItemJob();
        parentJobs = new HashSet<String>();
    }
    
    /**
     * Brings the tree in line with the database. A change of sort field, direction or search term
     * clears everything first. Otherwise existing TreeItems are kept and only changed text is
     * rewritten. useCache reuses the batches from the last load, so it needs an earlier call with
     * useCache false.
     */
    void update(HashSet<String> expandedInput, String searchTerm, String sortOn, boolean useCache) {
        time("start");
        
        if (packed < 2) {

            // size the columns from text extents during the first updates
            
            GC gc = new GC(tree);
            float multi = 1.25f;
            Point p2 = gc.textExtent("012345678901234567890123456789");
            // Width for 30 digits plus one text height, scaled by 1.25. For example, an extent of
            // 180 by 15 pixels gives (180 + 15) * 1.25 = 243.
            tree.getColumn(0).setWidth((int) ((p2.x + p2.y) * multi));
            tree.getColumn(1).setWidth((int) (gc.textExtent("99999").x * multi));
            tree.getColumn(2).setWidth((int) (gc.textExtent("XXX-XXX").x * multi));
            tree.getColumn(3).setWidth((int) (gc.textExtent("Ignore").x * 1.5));
            tree.getColumn(4).setWidth((int) (gc.textExtent("XXXX-XX-XX XX:XX:XX").x * multi));
            tree.getColumn(5).setWidth((int) (gc.textExtent("Probe S/N").x * multi));
            tree.getColumn(6).setWidth((int) (gc.textExtent("Gage S/N").x * multi));
            tree.getColumn(7).setWidth((int) (gc.textExtent("Order").x * 1.5));
            gc.dispose();
            packed ++;            
        }
        
        boolean expandAll = false;
        boolean searchMode = searchTerm != null && searchTerm.length() > 0;
        this.expanded = expandedInput;
        packRequired = false; // pack assuming no change, changes will flip this
        
        if ((! util.stringEqual(currentSort, sortOn)) || (sortDirection != utilTable.jobBatchTreeSortOrder) || (! util.stringEqual(currentSearch, searchTerm))) {
            // only clear tree when sort or sortdirection or search item has changed
            clearAll();
            currentSort = sortOn;
            sortDirection = utilTable.jobBatchTreeSortOrder;
            currentSearch = searchTerm;
            // when search mode, force expand all nodes
            if (searchMode) expandAll = true;
        }
        
        time("A");
        System.out.println("update called searchTerm[" + searchTerm + "] sortOn["+sortOn+"] expanded [" +expandedInput+ "]");
        ArrayList<String> rootJobs = new ArrayList<String>(); // new list because root jobs not currently maintained in a dictionary
                        
        parentJobs = database.getAllParentJobs();
        parentJobs.add(""); // needed to make root jobs expand correctly
        time("B");
                
        // read in (all) jobs and create elements for all jobs
        // update each display element
        jobs = database.getAllJobs(sortOn);
        time("C");
        for (job j : jobs) {
            String key = j.job_id;
            jbtItemJob item;
            // if no jobElement exists, create it and put it in hashtable
            if (!jobElements.containsKey(key)) {
                item = new jbtItemJob();                
                jobElements.put(key,item);
            } else {
                item = jobElements.get(key);    
            }
            String[] updatedDisplay = new String[]{j.job_name, j.timestamp};            
            // The OR keeps a change flag set until updateElement clears it. A new item has no
            // activeDisplay yet, which counts as changed.
            item.textChanged |= updated(item.activeDisplay,updatedDisplay);
            item.activeDisplay = updatedDisplay;
        }

        time("D");
                
        // every job gets a parents list, used to build the tree later
        for (job j : jobs) {
            String key = j.job_id;
            // An empty parent_id marks a root job. A parent_id with no matching job is cleared in
            // the local list below, so childrenOf also places that job under the root.
            if (j.parent_id.length() == 0) {
                // if the job is a root job, add to roots list for building later
                rootJobs.add(key);
            } else {
                // job has parent, does the parent exist?
                if (jobElements.containsKey(j.parent_id)) {
                    parentJobs.add(j.parent_id);
                } else {
                    // job isn't a root job, but parent doesn't exist, change parent to root and use that instead
                    j.parent_id = "";
                    rootJobs.add(key);    
                }                     
            }
        }
        
        time("E");
        
        // reload batches only when the cache is not requested
        
        if (! useCache) {
            // With useCache, cachedBatches from an earlier call is reused unchanged, even if the
            // search term differs.
            cachedBatches = database.getBatches(searchTerm);
        }
        time("E2");
        // read in batches and create basebatch elements for each one
        for (batch b : cachedBatches) {
            String key = b.batch_uid;
            jbtItem item;
            // if no batch element exists, create it and put it in hashtable
            if (!batch2Elements.containsKey(key)) {
                item = new jbtItem();                
                batch2Elements.put(key,item);
            } else {
                item = batch2Elements.get(key);    
            }
            
            // Eight columns, matching the eight written by updateElement and addItem. Columns 3
            // and 7 stay blank here and are filled per link.
            String[] updatedDisplay = new String[]{b.batch_name, b.reading_count+"", b.probe_type, "", b.timestamp, b.probe_sn+"", b.gagesn+"",""};            
            item.textChanged |= updated(item.activeDisplay,updatedDisplay);
            item.activeDisplay = updatedDisplay;
        }        
        
        time("F");
        // if searchMode, expand all child nodes.
        
        // If complete refresh or search mode, insert rootJobs into expand array as if all there were expanded.
        // prevents duplicating and maintenance of rootJob list when expand-all.
        if (expandAll) {
            // Replaces the caller's set, so every job counts as expanded and gets its links
            // loaded.
            expanded = new HashSet<String>();
            for (job j :jobs) {
                expanded.add(j.job_id);
            }
        }
        time("G");
        // read in job:batch links for the expanded jobs
        links = database.getLinks(expanded,sortOn);
        time("H");
        if (searchMode) {
            // remove links where no batch exists
            for (int i = 0; i < links.size(); i ++) {
                if (!batch2Elements.containsKey(links.get(i).batch_uid)) {
                    // Step back so the element shifted into slot i is not skipped.
                    links.remove(i);
                    i --;
                }
            }
        }
        time("I");
        // create display elements for link objects
        // better to do this here than in getLinks() to utilize narrower textChanged update logic
        HashMap<String, jbtItem> bjElementsNew = new HashMap <String, jbtItem>(); 
        for (jobBatchLink link : links) {
            // This check also applies outside search mode, for batches not in cachedBatches.
            if (!batch2Elements.containsKey(link.batch_uid)) {
                // skip links whose batch isn't loaded
                continue;
            }
            // Root links have an empty job_id, which gives keys like ":uid", and addItem builds
            // the same key from the parent id. Root link batch uids join rootJobs, so that list
            // mixes job ids and batch uids.
            String key = link.job_id + ":" + link.batch_uid;
            jbtItem item = new jbtItem();
            item.insertBatchData(batch2Elements.get(link.batch_uid));

            // Carrying over the TreeItem lets the existing row be rewritten in place instead of
            // rebuilt.
            if (bjElements.containsKey(key)) {
                item.UILocation = bjElements.get(key).UILocation;
            }
            item.activeDisplay[3] = (link.ignored ? "\u2713" :"");
            // Only links inside a job show an order; root links keep column 7 blank.
            if (link.job_id.length() > 0) {
                item.activeDisplay[7] = link.order+"";
            }
            // The new row is compared with this link's previous row, so a change in either the
            // batch data or the link fields marks it.
            if (bjElements.containsKey(key)) {
                item.textChanged = updated(item.activeDisplay,bjElements.get(key).activeDisplay);                
            } else {
                item.textChanged = true;
            }
            bjElementsNew.put(key,item);
            
             // when root link, add to root list
            if (link.job_id.equals("")) rootJobs.add(link.batch_uid);            
        }
        // Swapping in the new map drops links not returned this time, so their old rows are not
        // updated.
        bjElements = bjElementsNew;
        time("J");
        // delete empty jobs when in search mode
        // loops until no change
        if (searchMode) {
            while (removeEmptyJobs());
        }

        time("K");
        // use roots list to build new master tree list
        recursiveCheck(tree, "", rootJobs, root);
        
        // update UILocation for all items in map   
        for (String key : jobElements.keySet()) {
            jbtItem e = jobElements.get(key);
            updateElement(e);
        }        
        for (String key : bjElements.keySet()) {
            jbtItem e = bjElements.get(key);
            updateElement(e);
        }
        time("L");              
    }    

    /**
     * Drops jobs with no child jobs and no links from both jobs and jobElements. Once a job is
     * gone from jobElements, addItem finds neither a job nor a link for its id and skips it, even
     * though rootJobs still lists it. Returns true if anything was removed, because a parent
     * emptied by a removal may already have been checked in this pass.
     */
    private boolean removeEmptyJobs() {
        boolean ret = false;
        for (int i = 0; i < jobs.size(); i++) {
            String key = jobs.get(i).job_id;
            if (childrenOf(key).size() < 1) {
                if (jobElements.containsKey(key)) jobElements.remove(key);
                jobs.remove(i); 
                // Step back so the job shifted into slot i is still checked.
                i--;
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Writes pending text into a shown row and always clears the flag; rows without a TreeItem get
     * their text from addItem when created. Link rows fill 8 columns, while job rows fill only
     * name (column 0) and timestamp (column 4).
     */
    void updateElement(jbtItem e) {
        if (e.textChanged && e.UILocation != null) {
            if (e.getClass() != jbtItemJob.class) {
                for (int i = 0; i < 8; i ++) { 
                    e.UILocation.setText(i, e.activeDisplay[i]);
                }
            } else {
                e.UILocation.setText(0, e.activeDisplay[0]);
                e.UILocation.setText(4, e.activeDisplay[1]);
            }            
        }
        e.textChanged = false;
        packRequired = true;        
    }
    
    /**
     * parent is the Tree at the root level, otherwise a TreeItem. id is the job whose children are
     * listed in contents, in display order.
     */
    void recursiveCheck(Object parent, String id, ArrayList<String> contents, jbtItemJob row) {
        TreeItem[] children;
        if (parent.getClass() == Tree.class) children = ((Tree)parent).getItems(); else children = ((TreeItem)parent).getItems(); 
        if (updated(row.activeChildren, contents)) {
            System.out.println("children have changed!");
            // children have changed, need to wipe current UIlocations and retarget
            for (TreeItem child : children) child.dispose();                        
            // Disposing a TreeItem also disposes its subtree, leaving job items below it with dead
            // TreeItems. Clearing them and their child lists lets them be rebuilt. This must run
            // after the dispose above.
            for (jbtItemJob  item : jobElements.values()) {
                if (item.UILocation != null && item.UILocation.isDisposed()) {
                    item.UILocation = null;
                    item.activeChildren = new ArrayList<String>();
                }
            }
            for (jbtItem item : bjElements.values()) {
                if (item.UILocation != null && item.UILocation.isDisposed()) item.UILocation = null;
            }
            for (String child : contents) {
                addItem(parent, child, id);    
            }
            // Stores the requested list even if addItem skipped an id, so a later call with the
            // same list does not rebuild again.
            row.activeChildren = contents;
        
        } else {
            // On an unchanged level, only expanded jobs that already have a TreeItem are descended
            // into; collapsed jobs keep their dummy child.
            for (String key : contents) {                                 
                if (expanded.contains(key)) {
                   jbtItem e = jobElements.get(key);
                   if (e != null && e.UILocation != null ) recursiveCheck(e.UILocation,key,childrenOf(key),(jbtItemJob) e);
                } 
            }
        }
    }
    
    /**
     * Creates the TreeItem for one id under parentNode. parentElementId is the parent job id,
     * empty at the root.
     */
    private void addItem(Object parentNode, String elementId, String parentElementId) {
        // find the job element, or else the link element keyed by parent job and batch
        Object element = null;
        if (jobElements.containsKey(elementId)) {
            element = jobElements.get(elementId);
        } else {
            if (!bjElements.containsKey(parentElementId+":"+elementId)) {
                // link not loaded, nothing to add
                return;
            }
            element = bjElements.get(parentElementId+":"+elementId);
        }

        // for job, add folder icon
        // for batch, add file icon
        
        TreeItem ti;
        if (parentNode.getClass() == Tree.class) {
            ti = new TreeItem((Tree)parentNode,SWT.NONE);
        } else {
            ti = new TreeItem((TreeItem)parentNode,SWT.NONE);
        }
        jbtItem item = (jbtItem) element;
        if (element.getClass() != jbtItemJob.class) {
            ti.setImage(utilImage.get("file"));
            for (int i = 0; i < 8; i ++) { 
                ti.setText(i, item.activeDisplay[i]); 
            }
            // Job rows pass their own id in the slot where batch rows pass the parent job id, null
            // at the root.
            ti.setData(new jobBatchLink(elementId, parentElementId.length() == 0 ? null : parentElementId));                
        } else {
            ti.setImage(utilImage.get("folder"));
            ti.setText(0, item.activeDisplay[0]);
            ti.setText(4, item.activeDisplay[1]);
            ti.setData(new jobBatchLink(null, elementId));
            
           System.out.println("\t text["+ti.getText(0)+"]=["+ti.getTextBounds(0)+"]");

            // Expanded jobs are filled right away. A collapsed job with children gets one dummy
            // row so the expand box shows, and its "dummy" entry in activeChildren differs from
            // the real child list, so expanding it later rebuilds that level.
            if (expanded.contains(elementId)) {
                recursiveCheck(ti,elementId,childrenOf(elementId),(jbtItemJob) element);
                ti.setExpanded(true);
            } else {
                if (parentJobs.contains(elementId)) {
                    TreeItem ti2 = new TreeItem(ti,SWT.NONE);
                    ti2.setText(0,"dummy");
                    ((jbtItemJob) element).activeChildren.add("dummy");
                }
            }
        }
        item.UILocation = ti;
        item.textChanged = false;
        packRequired = true;        
        
    }
    
    /**
     * Returns child jobs first, then linked batch uids, each in list order.
     */
    private ArrayList<String> childrenOf(String elementId) {
        ArrayList<String> ret = new ArrayList<String>();
        // add all child jobs        
        for (job j: jobs) {
            if (j.parent_id.equals(elementId)) ret.add(j.job_id);
        }
        // add all links that correspond to job
        for (jobBatchLink link: links) {
            if (link.job_id.equals(elementId)) ret.add(link.batch_uid);
        }
        return ret;        
    }
    
    /**
     * A null array or a length difference counts as changed; elements are compared by value.
     */
    private boolean updated(String[] l1, String[] l2) {        
        // returns false when arrays are equal
        if (l1 == null || l2 == null || l1.length != l2.length ) return true;
        for (int i = 0; i < l1.length; i ++) {
            if (! l1[i].equals(l2[i])) return true;            
        }
        return false;
    }
    
    /**
     * A null element on either side counts as changed, even when both are null.
     */
    private boolean updated(ArrayList<?> l1, ArrayList<?> l2) {
        // returns false when arrays are equal
        if (l1 == null || l2 == null || l1.size() != l2.size() ) return true;
        for (int i = 0; i < l1.size(); i ++) {
            if (l1.get(i) == null || l2.get(i) == null ) {
                return true;                
            } else {
                if (! l1.get(i).equals(l2.get(i))) return true;
            }
        }            
        return false;
    }

    
    /**
     * Elapsed time is measured from the previous time() call, or from construction for the first
     * call.
     */
    long timestamp = System.currentTimeMillis();
    void time(String label) {
        System.out.println("time for "+ label + " " + (System.currentTimeMillis() - timestamp));
        timestamp = System.currentTimeMillis();
    }
}
