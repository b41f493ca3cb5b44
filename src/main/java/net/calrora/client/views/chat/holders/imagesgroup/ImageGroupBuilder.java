/*
 * Collapses runs of consecutive, joinable image messages into ImageGroupInfo entries for a chat
 * display list, and merges a newly arrived image into the head of a list that is already built.
 * buildDisplayList walks the raw messages in order and gathers groupable images while each one can
 * join the image before it. A non-image message or a failed join flushes the run: one image stays
 * as it is, and two or more become a group. Each resulting group is then checked against the
 * messages stored in ClientSingleton. tryPrependToHead edits the list in place and records every
 * group it creates or grows in ImageGroupCache.
 */
package net.calrora.client.views.chat.holders.imagesgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.cell.MessageInfoDate;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public final class ImageGroupBuilder
{
    private ImageGroupBuilder()
    {
    }

    public static List<MessageInfo> buildDisplayList( List<MessageInfo> rawMessages )
    {
        // Null or empty input gets an immutable empty list, so callers must not add to the
        // returned list in that case.
        if( rawMessages == null || rawMessages.isEmpty() ) return Collections.emptyList();

        List<MessageInfo> result = new ArrayList<>( rawMessages.size() );
        List<FileInfo> accumulator = new ArrayList<>();
        // Mirrors the ids held in accumulator so duplicates can be found quickly; because it is
        // cleared on every flush, a duplicate is only caught within the current run.
        Set<String> accumulatorIds = new HashSet<>();

        for( MessageInfo msg : rawMessages )
        {
            if( isGroupableImage( msg ) )
            {
                FileInfo fi = (FileInfo) msg;
                // Skip duplicates — a message should only belong to one group
                if( fi.getId() != null && accumulatorIds.contains( fi.getId() ) ) continue;

                if( accumulator.isEmpty() )
                {
                    accumulator.add( fi );
                    accumulatorIds.add( fi.getId() );
                }
                else
                {
                    // Joining is tested only against the last image of the run, so A, B, C form
                    // one group when canJoin(A,B) and canJoin(B,C) hold, even if A and C could not
                    // join directly.
                    FileInfo prev = accumulator.get( accumulator.size() - 1 );
                    if( ImageGroupInfo.canJoin( prev, fi ) )
                    {
                        accumulator.add( fi );
                        accumulatorIds.add( fi.getId() );
                    }
                    else
                    {
                        // The finished run is flushed before the new image starts a fresh run, so
                        // it keeps its place ahead of that image in result.
                        flushAccumulator( accumulator, result );
                        accumulatorIds.clear();
                        accumulator.add( fi );
                        accumulatorIds.add( fi.getId() );
                    }
                }
            }
            else
            {
                // A non-image message ends the run, and flushing first keeps the images before the
                // message in chronological order.
                flushAccumulator( accumulator, result );
                accumulatorIds.clear();
                result.add( msg );
            }
        }

        // The last run has no following message to trigger its flush.
        flushAccumulator( accumulator, result );

        // Drop images from groups that no longer resolve to a stored message
        result.replaceAll( item -> {
            if( !( item instanceof ImageGroupInfo ) ) return item;
            ImageGroupInfo group = (ImageGroupInfo) item;
            // Filter out deleted images from the group
            ImageGroupInfo validated = group;
            // Iterates a snapshot of the images while validated is replaced step by step; an image
            // is removed when its id and session id no longer resolve through getMessageInfo.
            for( FileInfo fileInfo : new ArrayList<>( group.getImages() ) )
            {
                MessageInfo mi = ClientSingleton.getInstance().getMessageInfo( fileInfo.getId(), fileInfo.getSessionId() );
                if( mi == null ) validated = validated.withRemoved( fileInfo.getId() );
                if( validated == null ) return null; // all images deleted
            }
            // If group shrank to 1 image, unwrap it
            if( validated.getImages().size() == 1 ) return validated.getImages().get(0);
            return validated;
        } );
        // replaceAll cannot shrink the list, so groups that were mapped to null are purged here.
        result.removeIf( item -> item == null );

        return result;
    }

    public static boolean isGroupableImage( MessageInfo msg )
    {
        // Only FileInfo images qualify, and the .heic test ignores case through Locale.ROOT, so
        // "PHOTO.HEIC" is excluded.
        if( !( msg instanceof FileInfo) ) return false;
        FileInfo fi = (FileInfo) msg;
        return fi.isImage() && !fi.getContent().toLowerCase( Locale.ROOT ).endsWith( ".heic" );
    }

    /**
     * Try to prepend a new image to the head of a messageInfos list.
     * Only mutates messageInfos when the prepend produces a valid result.
     * If the head is a single groupable image, replaces it with an ImageGroupInfo.
     *
     * @return true if a merge/wrap happened and messageInfos was mutated.
     */
    public static boolean tryPrependToHead( List<MessageInfo> messageInfos, FileInfo newImage )
    {
        if( !isGroupableImage( newImage ) ) return false;

        // Head = first non-MessageInfoDate element
        MessageInfo headReal = null;
        int headIndex = -1;
        for( int i = 0; i < messageInfos.size(); i++ )
        {
            MessageInfo mi = messageInfos.get( i );
            if( !( mi instanceof MessageInfoDate ) ) { headReal = mi; headIndex = i; break; }
        }
        // Returns false when the list is empty or holds only date separators.
        if( headReal == null || headIndex == -1 ) return false;

        // Case 1: Head is ImageGroupInfo -> add to existing group
        if( headReal instanceof ImageGroupInfo )
        {
            ImageGroupInfo group = (ImageGroupInfo) headReal;
            // If the existing group refuses the image, control falls through to the single-image
            // check below.
            if( group.canJoin( newImage ) )
            {
                ImageGroupInfo updated = group.withAdded( newImage );
                messageInfos.set( headIndex, updated );
                ImageGroupCache.getInstance().put( updated );
                return true;
            }
        }

        // Case 2: Head is single groupable FileInfo -> wrap + merge
        if( headReal instanceof FileInfo && isGroupableImage( headReal ) )
        {
            FileInfo headFi = (FileInfo) headReal;
            // The new image is passed first because it will sit before the current head, matching
            // the order of the group built on the next line.
            if( ImageGroupInfo.canJoin( newImage, headFi ) )
            {
                ImageGroupInfo group = new ImageGroupInfo( java.util.List.of( newImage, headFi ) );
                messageInfos.set( headIndex, group );
                ImageGroupCache.getInstance().put( group );
                return true;
            }
        }

        return false;
    }

    private static void flushAccumulator( List<FileInfo> accumulator, List<MessageInfo> result )
    {
        if( accumulator.isEmpty() ) return;
        // One image is emitted as itself, two or more are wrapped; the accumulator is copied
        // because it is cleared and reused right after.
        if( accumulator.size() == 1 )
        {
            result.add( accumulator.get( 0 ) );
        }
        else
        {
            result.add( new ImageGroupInfo( new ArrayList<>( accumulator ) ) );
        }
        accumulator.clear();
    }
}
