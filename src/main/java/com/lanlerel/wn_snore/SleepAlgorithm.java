/*
 * Signal routines for sleep and snore detection over 16-bit audio samples: normalization, windowed
 * energy and threshold tests, an MFCC feature path with PCA projection, and a sliding-window
 * accumulator that marks sleep stages. The methods hold no instance state. action_signal_intensity
 * instead carries running energy and a window count across calls in the ActionModel it is given.
 * The feature path runs wavDataToMFCC to get one 360-value row, then PCA_transform, which projects
 * that row to 96 values through dot.
 */
package com.lanlerel.wn_snore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SleepAlgorithm {

    public static final float Multiplier = 1.5f;      //阈值

    public static final int Movethreshold = 10;       //翻身阈值

    /**
     * Analysis compares its accumulator with these as step counts, not times: 3600 marks light
     * sleep and 5400 is the cap.
     */
    public static final int Lightsleep = 60*60;       //浅睡眠阈值

    public static final int Deepsleep = 90*60;        //深睡眠阈值

    public static final int duration = 60;            //累加器的长度

    public static final int Moveweight = 2;           //累加器 运动时增加的权重 2

    public static final int Quietweight = 1;          //累加器 静息时增加的权重 1

    public static final float theta = 0.95f;          //包围盒阈值

    //按最大绝对值归一化
    public List<Float> dataToOne(List<Short> list) {
        // Example: [2, -4] gives max 4 and the result [0.5, -1.0].
        List<Float> shortList = new ArrayList<Float>();
        int max=0;
        for(int i=0; i<list.size(); i++){
            if (Math.abs(list.get(i)) > max){
                max = Math.abs(list.get(i));
            }
        }
        for(int i=0; i<list.size(); i++){
            // Each value lies in [-1, 1]; all-zero input stays zero.
            float value = max == 0 ? 0f : list.get(i)*1.0f/(max*1.0f);
            shortList.add(value);
        }
        return shortList;
    }

    /*******
     * 鼾声的平均能量阈值检测
     *
     * @param music_info 音频数据流
     * @param fs 音频采样频率
     * @param time 检测时长
     ******/
    public ActionModel action_signal_intensity(List<Short> music_info,long fs,int time,float  constant,ActionModel actionModel){
        // Sum_Y is reset before it is read, so each call measures a fresh window. Sum_E and the
        // index carry over from earlier calls to form the running mean.
        actionModel.setSum_Y(0);
        float Sum_E=actionModel.getSum_E();
        float Sum_Y=actionModel.getSum_Y();
        int i = actionModel.getIndex();
        int period = 0;
        for (Short value : music_info) {
            period++;
            Sum_Y += Math.pow(Math.abs(value),2.0f);
            // Only the first full window of fs*time samples is judged, and the method returns
            // there. A shorter list leaves Sum_E and the index unchanged and reports no event.
            if(period == fs*time){
                i++;
                // Example: fs 2, time 1 and samples 3 and 4 give Sum_Y 25 and Ew 12.5. With Sum_E
                // 0 and index 0, the mean becomes 12.5, and 12.5 > 12.5 × 1.5 is false, so no
                // event is reported.
                float Ew = time*(Sum_Y/fs);
                Sum_Y = Ew;       //当前能量
                Sum_E = Sum_E + Sum_Y;       //总能量
                if(Sum_Y>(Sum_E/i)*constant){
                    actionModel.setSum_Y(Sum_Y);
                    actionModel.setSum_E(Sum_E);
                    actionModel.setIndex(i);
                    actionModel.setEvent(true);
                    return actionModel;
                }else{
                    actionModel.setSum_Y(Sum_Y);
                    actionModel.setSum_E(Sum_E);
                    actionModel.setIndex(i);
                    actionModel.setEvent(false);
                    return actionModel;
                }
            }
        }
        actionModel.setEvent(false);
        return actionModel;
    }

    //按时长分段计算平均能量
    public List<Float> signal_intensity(int fs,int time,List<Short> music_info){
        List<Float> floatList = new ArrayList<Float>();
        if (music_info != null){
            int period = 0;
            float energy=0f;
            for(int i=0; i<music_info.size(); i++){
                period++;
                energy += Math.pow(Math.abs(music_info.get(i)),2.0f);
                if(period == fs*time){
                    floatList.add(energy/period);
                    energy=0f;
                    period = 0;
                }
            }
        }
        return floatList;
    }


    /**
     * Counts samples strictly within range of the last sample and returns true when at most theta
     * (95 %) of them are inside. Example: 20 samples with 19 inside gives 19 <= 19.0, so true; all
     * 20 inside gives false. An empty list returns true without indexing.
     */
    public boolean AVBox(List<Short> music_info,float range){
        int count = 0;
        for (Short value : music_info) {
            if(music_info.get(music_info.size()-1) - range < value  && value< music_info.get(music_info.size()-1) + range){
                count++;
            }
        }
        if(count <= music_info.size() * theta){
            return true;
        }else{
            return false;
        }
    }



    /**
     * Sums the absolute sample values and returns the sum only when the list holds exactly fs*time
     * samples; any other length returns 0.
     */
    public float real_Analysis(List<Short> music_info,int fs,float time){
        float output = 0;
        int i=0;
        for (Short value : music_info) {
            i++;
            output += Math.abs(value);
        }
        if(i == fs*time){
            return output;
        }else{
            return 0f;
        }
    }

    /**
     * Changes the caller's list, since values are scaled in place and short input is padded with
     * zeros. Expects a non-empty list, because the first element seeds max and min.
     */
    public double[][] wavDataToMFCC(List<Double> data) {
        double max = Math.abs(data.get(0));
        double min = Math.abs(data.get(0));
        for (int i=0;i<data.size();i++){
            max = Math.max(max, data.get(i));
            min = Math.min(min, data.get(i));
        }
        double max1 = Math.abs(max);
        double min1 = Math.abs(min);
        for (int i=0;i<data.size();i++){
            // Divides by the larger of |max| and |min|; silence, all zero, stays zero.
            data.set(i, max1 == 0 && min1 == 0 ? 0.0 : data.get(i)/Math.max(max1, min1));
        }
        // 15360 samples are 30 frames of 512, so the output row has 12 × 30 = 360 slots.
        if (data.size()>=15360){
            data = data.subList(0,15360);
        }else {
            int padding = 15360-data.size();
            for (int j=0;j<padding;j++){
                data.add(0.0);
            }
        }
        double[] mfccInput = new double[512];
        int row = data.size()/512;
        double[][] mfccOutputFile = new double[1][12*row];
        int count = 0;
        int index = 0;
        for (int k=0; k<data.size();k++){
            mfccInput[count] = data.get(k);
            // When a 512-sample frame fills, its MFCC is taken and every coefficient after the
            // first is appended; the buffer is then refilled from index 0.
            if (count == mfccInput.length-1){
                count = 0;
                double[] tmp = MFCC.getMFCC(mfccInput);
                for (int p=1;p<tmp.length;p++){
                    mfccOutputFile[0][index] = tmp[p];
                    index++;
                }
            }else {
                count++;
            }
        }
        return mfccOutputFile;
    }

    /**
     * When component_mean is given, it is subtracted per column from mfcc in place. The result is
     * then multiplied by the transpose of embeddings_mean, which must be 96 × 360, giving one
     * 96-value row per input row.
     */
    public double[][] PCA_transform(double[][] mfcc,double[] component_mean,double[][] embeddings_mean){
        if(component_mean!=null){
            for (int i=0; i<mfcc.length; i++){
                for (int j=0; j<mfcc[i].length; j++){
                    mfcc[i][j] = mfcc[i][j] - component_mean[j];
                }
            }
        }
        double[][] component_T = new double[360][96];
        for (int n=0; n<360; n++){
            component_T[n] = new double[96];
        }
        for (int m=0; m<96; m++){
            for (int q=0; q<360; q++){
                component_T[q][m] = embeddings_mean[m][q];
            }
        }
        double[][] finalData = dot(mfcc, component_T);
        return finalData;
    }

    /**
     * 二维矩阵   相乘
     * @Param: a*b
     * @Return: double[][]
     */
    public double[][] dot(double[][] a, double[][] b) {
        // Sizes are fixed: a needs at least 360 columns, and b needs 360 rows of at least 96
        // columns; the result is a.length × 96.
        double[][] matrix = new double[a.length][96];
        for (int i=0;i<a.length;i++){
            for (int j=0;j<96;j++){
                for (int k=0;k<360;k++){
                    matrix[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return matrix;
    }

    /**
     * Returns 1 when sum exceeds 1.5 times the list mean. An empty list makes the mean NaN, so the
     * comparison fails and 0 is returned.
     */
    public int real_Analysis_toList(List<Float> music_info_db,float sum){
        float output = 0.0f;
        for (int i=0;i<music_info_db.size();i++){
            output+=music_info_db.get(i);
        }
        if(sum>(output/(music_info_db.size())*Multiplier)){
            return 1;
        }else {
            return 0;
        }
    }


    /**
     * 用长度为60的累加器判断睡眠阶段
     * @Param: music_info_db 每段的能量, sum 能量总和
     * @Return: 累加器达到浅睡眠阈值记为1, 否则为0
     */
    public List<Integer> Analysis(List<Float> music_info_db,float sum){
        Queue<Integer> queue = new LinkedList<Integer>();
        List<Integer> count = new ArrayList<Integer>();
        // This is the mean segment energy; a segment counts as active when its energy is above 1.5
        // times this value.
        float tem = sum / music_info_db.size();
        List<Integer> toList = new ArrayList<Integer>();

        /**
         * 能量超过阈值记为1, 否则为0
         */
        for (Float info_db : music_info_db) {
            if(info_db>(tem * Multiplier)){
                toList.add(1);
            }else {
                toList.add(0);
            }
        }

        int accumulator = 0;
        for (Integer listValue : toList) {
            queue.offer(listValue);
            // The window holds the last 60 flags, and until it is full the accumulator stays 0.
            // After each test the oldest flag is polled, so the window slides by one per segment.
            if (queue.size()>=duration){
                float sum1 = 0;
                for (Integer value : queue) {
                    sum1 += value;
                }
                // A window with at most 10 active flags counts as quiet and adds 1 per step, up to
                // the 5400 cap. Otherwise the accumulator drops by 2 while it is between 0 and
                // 3600, and resets to 0 from 3600 up, so a light-sleep run ends at the first
                // active window.
                if(sum1<=Movethreshold){
                    if (accumulator<Deepsleep){
                        accumulator += Quietweight;
                    }else {
                        accumulator = Deepsleep;
                    }
                }else {
                    if (accumulator>0 && accumulator<Lightsleep){
                        accumulator-=Moveweight;
                    }else{
                        accumulator =0;
                    }
                }
                // 弹出一个元素
                queue.poll();
            }
            count.add(accumulator);
        }
        List<Integer> counterInfo = new ArrayList<Integer>();
        for (Integer integer : count) {
            // Marks a segment 1 only after 3600 net quiet steps; the earliest is segment 3659,
            // after 59 fill-up segments and 3600 quiet ones.
            if (integer>=Lightsleep){
                counterInfo.add(1);
            }else {
                counterInfo.add(0);
            }
        }
        return counterInfo;
    }


}
