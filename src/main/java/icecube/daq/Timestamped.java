package icecube.daq;

/**
 * Interface defining timestamped objects.
 */
    
public interface Timestamped
{
   long getTimestamp();
   /**
    * Used as the fiber key, so it must equal the registered source ID.
    */
   String getSourceID();
   void orphan();
   boolean isOrphan();
}
