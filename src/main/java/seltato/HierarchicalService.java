package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for services whose entities form a tree through parentId. Entities are cached per service
 * instance, by id and by key.
 */
public abstract class HierarchicalService<D extends Entity> extends BusinessLogic<D>
{

    protected HierarchicalService( AppContext context, SecAppServerThread session )
    {
        super( context, session );
    }
    
    /**
     * Retrieves the cache for the managed objects.
     * 
     *  Use the CacheManager service to get access using {@link CacheManager#getOrCreateObjectCache(Object, Class, Class)}.
     * 
     *  @return The valid objects are cached using their ID.
     */
    private final Cache<Long, Entity> getIdIndex()
    {
        return CacheManager.getInstance().getOrCreateObjectCache( this, Long.class, Entity.class );
    }
    
    /**
     * Checks whether the index has been built.
     * 
     * @return <code>true</code> if the index has been built, <code>false</code> otherwise.
     */
    protected boolean isIndexed()
    {
        // An empty id cache counts as not indexed. Indexing an empty list therefore leaves it
        // unindexed, and a later call builds again.
        return ! getIdIndex().isEmpty();
    }
    
    /**
     * This method builds the internal index.
     * 
     * Classes using the the index must first call this method.
     * 
     * Subsequent calls have no effect.
     * 
     * @param entities The records to index.
     */
    protected void indexRecords( List<? extends Entity> entities )
    {
        if ( isIndexed() ) return;
        // We use transient ids to allow proper relations
        // when the id is empty.
        long transientId = -1;
        final Cache<Long, Entity> idCache = getIdIndex();
        final Cache<String, Entity> keyCache = CacheManager.getInstance().getOrCreateObjectCache( this, String.class, Entity.class );
        for ( Entity bo: entities ) {
            Long currentId = bo.getId();
            if ( currentId == null ) {
                currentId = transientId--;
            }
            idCache.put( currentId, bo );
        }
        for ( Entity bo: idCache.values() ) {
            // Link each record that has a parent id to its parent.
            final Long parentId = bo.getParentId();
            // A parentId of null or 0 marks a root. A record whose parent is not in the cache
            // stays unlinked.
            if ( parentId == null || parentId.intValue() == 0 ) continue;
            final Entity parent = idCache.get( parentId );
            if ( parent != null ) {
                bo.setParent( parent );
                parent.addChild( bo );
                // A missing position defaults to the parent's level minus 1.
                if ( bo.getTreePosition() == null )
                    bo.setTreePosition( Long.valueOf( parent.getTreeLevel() - 1 ) );
            }
        }
        
        // Paths are built only after every parent link is set, because buildPath walks up the
        // parents.
        for ( Entity bo: idCache.values() ) {
            final String path = buildPath( bo );
            bo.setTreePath(path);
            // Index the bo by its key
            keyCache.put( bo.getTreePath(), bo );
        }
    }

    @Override
    protected boolean isCachedId(Long key)
    {
        // Before the index is built, no id counts as cached.
        return isIndexed() && getIdIndex().containsKey(key);            
    }

    @Override
    protected <T extends Entity> T getCachedBo(Long key) {
        return (T) getIdIndex().get(key);
    }

    protected Entity getByKey( String key ) {
        return CacheManager.getInstance().getOrCreateObjectCache( this, String.class, Entity.class ).get( key );
    }
    
    /**
     * Binds all orphans in the cache to a given bo.
     *
     * @param rootBo An existing bo that knows its children
     */
    protected void attachOrphansTo( Entity rootBo ) {
        attachOrphans( rootBo, getIdIndex().values().iterator() );
    }
    
    /**
     * Binds all dangling orphans in an iterator to a given bo.
     * 
     * @param rootBo
     * @param it
     */
    protected static void attachOrphans( Entity rootBo, Iterator<Entity> it ) {
        if ( rootBo == null || it == null ) return;
        while ( it.hasNext() ) {
            final Entity orphan = it.next();
            final Long parentId = orphan.getParentId();
            // Only roots with a parentId of null or 0 are attached. Records whose parent is simply
            // missing are left alone.
            if ( parentId != null && parentId.intValue() != 0 ) continue;
            orphan.setParent( rootBo );
            rootBo.addChild( orphan );
            if ( orphan.getTreePosition() == null )
                orphan.setTreePosition( Long.valueOf( rootBo.getTreeLevel() - 1 ) );
        }
    }
    
    protected <T extends Entity> Map<D, T> loadChildMap(
    		D parent,
            Long attributeValue,
            String attr,
            BusinessLogic<D> parentService,
            BusinessLogic<T> childService,
            String linkName,
            T childBo,
            boolean doneByServer,
            Connection connection) throws SQLException, StatusException
    {

       	String parentTableName = null;
    	if ( parentService != null ) {
    		final Entity myBo = parentService.newBo();
    		if ( myBo == null ) {
    			final SQLException genEx = new SQLException( parentService.getClass().getName() +
    			" needs to implement getMyBo().");
    			Logger.logException( genEx );
    			throw genEx;
    		}
    		parentTableName = getQualifiedTableName( myBo );
    	}

    	final Entity myBo = childService.newBo();
    	if ( myBo == null ) {
    		final SQLException genEx = new SQLException( childService.getClass().getName() +
    				" needs to implement getMyBo().");
    		Logger.logException( genEx );
    		throw genEx;
    	}
    	final String childTableName = getQualifiedTableName( myBo );

    	return loadChildMap(
    			parent,
    			attributeValue,
    			attr,
    			parentTableName,
    			childTableName,
    			linkName,
    			childBo,
    			doneByServer,
    			connection);
    }
    
    protected <T extends Entity> Map<D, T> loadChildMap(
            D parent,
            Long attrValue,
            String attrName,
            String parentTableName,
            String childTableName,
            String linkName,
            T childTemplate,
            boolean doneByServer, Connection conn) throws SQLException, StatusException 
	{

		final Map<D, T> ret = new HashMap<D, T>();
		final String parentQualifier = qualifyTableName(parentTableName);
		final String childQualifier = qualifyTableName(childTableName);

		List<? extends Entity> parentContent;
		if ( doneByServer ) {
			parentContent = fetchAll(conn, parent);
			// An empty fetch becomes null, so nothing is indexed and an empty map is returned.
			if ( parentContent.isEmpty() ) parentContent = null;
		} else {
			parentContent = fetchAssociatedRows(
					parent,
					attrValue, 
					attrName,
					parentQualifier,
					childQualifier,
					linkName,
					conn);
		}
		if (parentContent != null) {
			indexRecords( parentContent );
			final List<T> childContent = fetchList(
					childTemplate,
					attrValue,
					linkName,
					childQualifier,
					conn);
			for (T child: childContent ) {
				// The key is the cached parent found through the child's link value. A parent
				// missing from the cache gives a null key, and each such child replaces the
				// previous one.
				ret.put(getCachedBo(getKeyValue(parent, child)), child);
			}
		}
		return ret;
	}

    // Reads the child's value of the parent's id property by reflection.
    protected static Long getKeyValue( Entity parent, Entity child ) throws SQLException {
    	final String keyName = parent.getIdPropertyName();
    	try {
			// Example: an id property name "OrgId" calls child.getOrgId(). Reflection failures, or
			// a non-Long result, become a SQLException.
			return (Long)child.getClass().getMethod( "get" + keyName, new Class[0] ).invoke( child );
		} catch (Exception e) {
			throw new SQLException( e.getMessage(), e );
		}
    }

    protected static String buildPath(Entity bo) {
        final Entity parent = bo.getParent();
        // A root's path is its own segment.
        if ( null == parent )
            return bo.getTreePathSegment();
        final String preceeding = buildPath( parent );
        final StringBuilder sb = new StringBuilder();
        sb.append(preceeding);
        // The items are separated with dots.
        if ( ! preceeding.endsWith("/") )
            sb.append('.');
        sb.append( bo.getTreePathSegment() );
        return sb.toString();

    }
}
