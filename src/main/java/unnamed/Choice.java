/*
 * Holds an id, a label and an array of option strings.
 */
package unnamed;

public final class Choice
{
   public int id;
   public String label;
   public String[] options;
   
   public Choice()
   {
    
   }
}
