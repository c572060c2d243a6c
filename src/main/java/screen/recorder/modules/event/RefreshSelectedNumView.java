/*
 * Event carrying a total count and a selected count, both zero by default; the setters store any
 * int without checking one against the other.
 */
package screen.recorder.modules.event;

/**
 * 刷新已选数量视图
 */
public class RefreshSelectedNumView {
    /**全部数量*/
    private int allNum = 0;
    /**已选数量*/
    private int selectNum = 0 ;


    public int getAllNum() {
        return allNum;
    }

    public int getSelectNum() {
        return selectNum;
    }

    public void setAllNum(int allNum) {
        this.allNum = allNum;
    }

    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
    }
}
