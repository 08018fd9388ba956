/*
 * Wraps MarkedText so that the position of the single root element stays correct through inserts,
 * refusing a second root, and requires parsing to stop exactly at the document end; getRoot fails
 * when no root was inserted.
 */
package unnamed;

import java.io.IOException;

// DOM文档类,记录XML文档唯一根元素的位置
public class XmlDocument extends MarkedText{
    
    protected int rootIndex=-1;
    
    // 类型为4的子节点是根元素,文档中只允许出现一个
    public void insert(int index,int type,Object child){
        if(type==4){
            if(rootIndex!=-1){
                throw new RuntimeException("Only one document root element allowed");
            }
            rootIndex=index;
        }else{
            // Inserting at or before the root shifts it: with the root at 2, an insert at 2 moves
            // it to 3.
            if(rootIndex>=index){
                rootIndex++;
            }
        }
        super.insert(index,type,child);
    }
    
    // 解析完成后下一个事件必须是文档结束(类型8)
    public void parse(Expectation parser)throws IOException{
        super.parse(parser);
        if(parser.readEvent().getType()!=8){
            throw new RuntimeException("Document end expected!");
        }
    }
    
    // 获取文档根元素
    public Element getRoot(){
        if(rootIndex==-1)throw new RuntimeException("Document has no root element!");
        return (Element)elementAt(rootIndex);
    }
}
