/*
 * Fills three static lists with twenty sample notes, documents and messages each when the class is
 * first loaded. IDs come from the loop counter i, which runs from 1000 to 1019: notes get i,
 * documents 2i and messages 3i.
 */
package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PortalSampleData {

    public static final List<NoteRecord> notes;
    public static final List<DocumentRecord> documents;
    public static final List<MessageRecord> messages;

    static {
        notes = new ArrayList<>();
        documents = new ArrayList<>();
        messages = new ArrayList<>();

        final Random random = new Random();

        for ( int i = 1000; i < 1020; i++ ) {
            final NoteRecord note = new NoteRecord();
            note.setId((long) i);
            note.setText("Content of note " + i);
            notes.add(note);

            final DocumentRecord document = new DocumentRecord();
            // i << 1 doubles i, so 1000 gives ID 2000 and the name "document-2000". %03d only pads
            // to three digits, so these four-digit numbers stay unchanged.
            document.setId((long) (i << 1));
            document.setName(String.format("document-%03d", (i << 1)));
            // nextInt(998000) yields 0 to 997999, so sizes range from 2000 to 999999.
            document.setSize((long) ( random.nextInt(998000) + 2000));
            document.setCreated(new Date());

            documents.add(document);

            final MessageRecord message = new MessageRecord();
            message.setId((long) (i * 3));
            message.setFolderId(1000L);
            message.setSubject("Subject " + i);
            // Only even counters get a preview, which is ten of the twenty messages.
            if ( i % 2 == 0 ) {
                message.setPreview("Preview.... " + i);
            }
            message.setBody("Message " + i);
            message.setSent(new Date());

            messages.add(message);
        }
    }

}
