package unnamed;

public class Holder {
   public String value;
}
