/*
 * Parses and re-encodes an ASN.1 archive time stamp. The structure is an optional digest algorithm
 * identifier, optional attributes, an optional hash tree, and a TimeStampInfo as the last element.
 * The sequence constructor runs parse, which reads elements by position and takes the digest from
 * the algorithm identifier or, failing that, from the time stamp info. It then builds the hash
 * tree in reduced form, or through HashNode.create if that is not possible. Every encoding and
 * length method calls buildSequence afresh. That call recomputes the tree hashes and adds an
 * insert-position attribute when the time stamp does not verify against the recomputed root hash.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class ArchiveTimeStamp extends AsnObject implements AsnEncodable {
   /**
    * Set only by parse, and only when an algorithm identifier is present; the tree-and-info
    * constructor leaves it null.
    */
   private AlgorithmIdentifier algorithm;
   /**
    * Null when the parsed sequence has no tagged tree element, in which case buildSequence writes
    * neither a tree nor an attribute.
    */
   private HashTreeNode hashTree;
   private TimeStampInfo timestampInfo;
   /**
    * Written back as the tagged [0] algorithm when non-null; parse sets it only from an explicit
    * algorithm identifier, so it stays null when the digest came from the time stamp info.
    */
   private Asn1ObjectId hashOid;

   /**
    *
    * @param _hashTreeRoot the root node of the hash tree
    * @param _timestampInfo the TimeStampInfo structure of this archive time stamp
    */
   public ArchiveTimeStamp(HashTreeNode _hashTreeRoot, 
                           TimeStampInfo _timestampInfo) {
      // Both arguments are stored as given, algorithm stays null, and hashOid gets the default
      // digest OID, so encoding an instance built this way emits a [0] element.
      hashTree = _hashTreeRoot;
      timestampInfo = _timestampInfo;
      hashOid = Asn1ObjectId.getInstance(Asn1ObjectId.DEFAULT_DIGEST_OID);
   }
   
   public ArchiveTimeStamp(Asn1Sequence sequence) throws IOException, ParseException {
      // Malformed input surfaces as ParseException, or as ClassCastException from the element
      // casts in parse; fields not reached stay null.
      parse(sequence);
   }
   
   /**
    * reduced starts true and is cleared when the algorithm is an untagged sequence, when the tree
    * tag is not 2, or when reduced-tree construction throws; idx counts the optional leading
    * elements consumed.
    */
   private final void parse(final Asn1Sequence seq) throws ParseException, IOException {
      int idx = 0;
      AlgorithmIdentifier algorithmIdentifier = null;
      Asn1ObjectId digest = null;
      boolean reduced = true;
      
      // The first element is the algorithm if it is tagged [0], or if it is an untagged sequence
      // and more elements follow; a lone sequence is the TimeStampInfo itself, which the size
      // check guards against.
      AsnObject r = seq.getElement(idx);
      if (r instanceof Asn1TaggedObject) {
         final Asn1TaggedObject aseqSpecial = (Asn1TaggedObject)r;
         
         // Any other tag number leaves algorithmIdentifier null and idx at 0, so the same element
         // is examined again as attributes or tree below.
         switch (aseqSpecial.getTagNo()) {
            case 0:
               // 16 = universal tag SEQUENCE
               algorithmIdentifier = new AlgorithmIdentifier((Asn1Sequence)aseqSpecial.getObjectByTag(16));
               break;
         }
      } else if (r instanceof Asn1Sequence && (1 < seq.size())) {
         // An untagged algorithm sequence selects the non-reduced layout, so the tree is later
         // built through HashNode.create.
         reduced = false;
         algorithmIdentifier = new AlgorithmIdentifier((Asn1Sequence)r);
      }
      
      // Consuming the algorithm element moves idx to 1, and its OID takes precedence over any hash
      // algorithm named in the time stamp info.
      if (null != algorithmIdentifier) {
         this.algorithm = algorithmIdentifier;
         this.hashOid = algorithmIdentifier.getAlgorithm();
         digest = this.hashOid;
         idx++;
      }
      
      // The TimeStampInfo is read from the last element whatever optional parts precede it.
      final Asn1Sequence tspInfoSeq = (Asn1Sequence)seq.getElement(seq.size() - 1);
      timestampInfo = new TimeStampInfo(tspInfoSeq);
      // Without an explicit algorithm, the digest comes from the time stamp info; a missing one
      // there is fatal, because the tree cannot be hashed.
      if (null == digest) {
         final AlgorithmIdentifier ai = timestampInfo.getHashAlgorithm();
         if (null == ai)
            throw new ParseException("Digest algorithm never given", 0);
         
         digest = ai.getAlgorithm();
      }
      
      // Attributes are looked for only when at least two elements follow idx, namely the tree and
      // the info. For example, size 4 with idx 1 gives 1 < 2, so element 1 is read and idx becomes
      // 2; size 3 with idx 1 skips this step. idx advances even if that element is not tagged [1].
      int overhashPosition = 0;
      if (idx < (seq.size() - 2)) {
         r = seq.getElement(idx);
         if (r instanceof Asn1TaggedObject) {
            final Asn1TaggedObject aseqSpecial = (Asn1TaggedObject)r;
            
            switch (aseqSpecial.getTagNo()) {
               case 1:  // attributes
                  // 17 = universal tag SET
                  final Asn1Sequence attrs = (Asn1Sequence)aseqSpecial.getObjectByTag(17);
                  for (int i=0; i < attrs.size(); i++) {
                     final Asn1Sequence attr = (Asn1Sequence)attrs.getElement(i);
                     final Asn1ObjectId oid = (Asn1ObjectId)attr.getElement(0);
                     
                     if (oid.matches(Asn1ObjectId.INSERT_POSITION_OID)) {
                        final AsnInteger prevOverhashPosition = (AsnInteger)attr.getElement(1);
                        overhashPosition = prevOverhashPosition.getBigInteger().intValue();
                        
                        Logger.logVerbose("Overhash tree insert position below root node is " + overhashPosition);
                     }
                  }
                  break;
            }
         }
         idx++;
      }
      
      // The element at idx is treated as the tree only if it is tagged; an untagged element here
      // leaves hashTree null.
      r = seq.getElement(idx);
      if (r instanceof Asn1TaggedObject) {
         final Asn1TaggedObject aseqSpecial = (Asn1TaggedObject)r;
         
         // A tag number other than 2 forces non-reduced parsing, although the content is still
         // read as a SEQUENCE.
         if (aseqSpecial.getTagNo() != 2)
            reduced = false;

         final Asn1Sequence partialHashtrees = (Asn1Sequence)aseqSpecial.getObjectByTag(16);

         // treeSize is the index of the last partial tree; an empty sequence gives -1 and is
         // rejected.
         final int treeSize = partialHashtrees.size() - 1;
         if (0 > treeSize) {
            throw new ParseException("The sequence of partial hash trees is empty.", 0);
         }
         
         HashNode root = null;
         if (reduced) {
            // A failure of reduced-tree construction is logged, and parsing falls back to the
            // generic builder instead of aborting.
            try {
               root = new HashTreeNode(partialHashtrees, 
                                       treeSize, 
                                       null,
                                       digest,
                                       overhashPosition);
            } catch (final Exception e) {
               reduced = false;
               Logger.logWarning("The reduced hash tree does not seem to be in the format of RFC 4998: " + e.getMessage());
            }
         }
         if (!reduced) // not in the reduced format
            root = HashNode.create(partialHashtrees,
                                   null,
                                   digest);
         
         // Both paths must yield a HashTreeNode as root; any other node type is rejected.
         if (!(root instanceof HashTreeNode))
            throw new ParseException("The root hash tree node is not of type HashTreeLevel but " + root.getClass().getName(), 0);
         
         hashTree = (HashTreeNode)root;
      }
   }
   
   /**
    * get the contained HashTreeNode root if the archive time stamps includes a hash tree
    * @return the HashTreeNode or null if the archive time stamp does not include a hash tree
    */
   public HashTreeNode getHashTree() {
      return( hashTree );
   }
   
   public TimeStampInfo getTimestampInfo() {
      return( timestampInfo );
   }
   
   /**
    * Rebuilt from the fields on every call, so each encode, length query and dump recomputes the
    * tree hashes. nonAlgorithm is true when the time stamp info does not verify against the
    * freshly computed root hash, and only then is the insert-position attribute considered.
    */
   private final Asn1Sequence buildSequence() throws ParseException {
      boolean nonAlgorithm = false;
      if (null != hashTree) {
         final HashTreeRoot root = hashTree.computeHashes();
         nonAlgorithm = !timestampInfo.verifyHash(root.getHash());
      }
      
      final Asn1Sequence ret = new Asn1Sequence(true);
      if (null != hashOid) {
         AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(hashOid, AsnNull.NULL);
         ret.addElement(new Asn1TaggedObject(algorithmIdentifier, 0, true));
      }
      
      if (null != hashTree) {
         // The encoder supplies both the reduced tree and the insert position; the attribute is
         // left out when it reports no position, even if the hash did not verify.
         final EvidenceRecordEncoder encoder = hashTree.encodeReducedTree();
         if (nonAlgorithm) {
            Logger.logInfo("The archive time stamp's digest was not computed over the root hash of the binary sorted hash tree. Will add an attribute to the archive time stamp which allows the verifier to reconstruct the original ordering of the hash tree.");
            
            final Integer overhashPosition = encoder.getInsertPosition();
            if (null != overhashPosition) {
               final Asn1Sequence attr = new Asn1Sequence(true);
               attr.addElement(Asn1ObjectId.getInstance(Asn1ObjectId.INSERT_POSITION_OID));
               final AsnInteger pos = new AsnInteger(BigInteger.valueOf(overhashPosition));
               attr.addElement(pos);
               
               // The attribute container is built with the false flag, unlike the other sequences
               // here, and parse reads it back as the universal SET under tag [1].
               final Asn1Sequence attrSet = new Asn1Sequence(false);
               attrSet.addElement(attr);
            
               ret.addElement(new Asn1TaggedObject(attrSet, 1, true));
            }
         }
         
         // The output order is [0], [1], [2], then the TimeStampInfo, which matches the positions
         // parse expects.
         ret.addElement(new Asn1TaggedObject(encoder.getReducedTree(), 2, true));
      }
      ret.addElement(timestampInfo);
      
      return( ret );
   }
   
   /**
    * @return the DER encoding of this object
    */
   @Override
   public byte[] getValueDer() throws IOException {
      Asn1Sequence sequence = null;
      // A ParseException from building is rethrown as an IOException that keeps it as the cause.
      try {
         sequence = buildSequence();
      } catch (final ParseException e) {
         throw new IOException("ParseException in ArchiveTimeStamp.getValueDer()" + e.getMessage(), e);
      }
      return( sequence.getValueDer() );
   }

   @Override
   public void encodeTo(OutputStream os) throws IOException {
      Asn1Sequence sequence = null;
        try {
            sequence = buildSequence();
        } catch (final ParseException e) {
            throw new IOException("ParseException in ArchiveTimeStamp.getEncoded()" + e.getMessage(), e);
        }
        sequence.encodeTo(os);
    }

   @Override
   public long getContentLength() {
      // A ParseException while building is reported as length 0 rather than thrown;
      // getEncodedLength follows the same rule.
      try {
         return buildSequence().getContentLength();
      } catch (ParseException e) {
         return 0;
      }
   }

   @Override
   public long getEncodedLength() {
      try {
         return buildSequence().getEncodedLength();
      } catch (ParseException e) {
         return 0;
      }
   }
   
   public AlgorithmIdentifier getAlgorithm() {
      return( algorithm );
   }

   @Override
   public String toIndentedString(String indent, boolean prepend)
                                              throws ParseException {
      // The dump shows the rebuilt sequence, including recomputed hashes and any added attribute.
      return( buildSequence().toIndentedString(indent, prepend) );
   }
}
