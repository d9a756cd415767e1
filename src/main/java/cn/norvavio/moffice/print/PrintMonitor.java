package cn.norvavio.moffice.print;

public interface PrintMonitor
{
   /**
    * Set printing progress
    * @param progress the new progress value
    */
   void setProgress(int progress);
   
   int getProgress();
   
   /**
    * Polled after each printed sheet, so the current sheet always completes.
    */
   boolean isCancelled();
}
