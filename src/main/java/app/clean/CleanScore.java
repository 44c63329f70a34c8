/*
 * Holds the latest cache figures in one shared instance and scores them, capped at 100. The level
 * picks a row of base, size and ratio weights, and a penalty is subtracted.
 */
package app.clean;

/**
 * 清理评分单例，用来记录缓存文件的最新情况
 */
public class CleanScore {
	
	private static CleanScore instance;
	static{instance = new CleanScore();}
	
	public static CleanScore getInstance(){
		return instance;
	}
	
	/**
	 * Rows of base, size and ratio weights for levels 0 to 5, with the last row for level 6 and
	 * up; row sums fall from 100 to 60.
	 */
	private static float[] weights = {
		70,15,15,
		65,10,10, 
		60,10,10, 
		60,8,7, 
		60,5,5, 
		55,5,5,
		50,5,5, 
	};
	
	private static long ONE_MB = 1024 * 1024;
	private static long ONE_GB = ONE_MB * 1024;
	private int level = 0;
	private long totalSize = 0; //缓存总量
	private float ratio = 0; //占用空间百分比
	private int penalty = 0; //惩罚分

	public void setLevel(int level) {
		this.level = level;
	}

	public void setTotalSize(long size) {
		this.totalSize = size;
	}
	
	public void setPenalty(int penalty) {
		this.penalty = penalty;
	}
	
	/**
	 * Takes a percent and stores a fraction, e.g. 20 becomes 0.2.
	 */
	public void setRatio(float ratio) {
		this.ratio = ratio / 100f;
	}
	
	/**
	 * 固定的是基础分，扣分的是 total 和 ratio 的得分
	 */
	public int getScore(){
		Logger.logDebug( "lake","getCurrentScore="+level+";"+totalSize/ ONE_MB + ";"+ratio+";"+penalty);
		float baseScore = getBaseWeight(level);
		float totalScore = getSizeWeight(level);
		float ratioScore = getRatioWeight(level);
		// Size part: full below 300 MB, 90% below 700 MB, otherwise 80% less 10% per whole GB,
		// floored at 0; the ratio part reaches full weight at 40% used.
		if(totalSize < 300L * ONE_MB)
			;
		else if(totalSize < 700L * ONE_MB)
			totalScore *= 0.9f;
		else{
			float factor = 0.8f;
			if(totalSize >= 1L * ONE_GB)
				factor -= (float)(totalSize / ONE_GB) * 0.1;
			totalScore *= factor < 0 ? 0 : factor;
		}
		ratioScore *= ratio * 2.5f > 1 ? 1 : ratio * 2.5f;
		
		// Penalty costs 3 points each, at most 10 in all. Level 0, 1.5 GB, setRatio(20) and
		// penalty 2 give 70 + 15×0.7 + 15×0.5 − 6 = 82.
		float score = baseScore + totalScore + ratioScore + (3 * penalty > 10 ? -10 : -3 * penalty);
		return score > 100 ? 100 : (int)score;
	}
	
	static float getBaseWeight(int level){
		if(level < 0) 
			throw new IllegalArgumentException("");
		return level < 6 ? weights[3 * level + 0] : weights[18];
	}

	static float getSizeWeight(int level){
		if(level < 0) 
			throw new IllegalArgumentException("");
		return level < 6 ? weights[3 * level + 1] : weights[19];
	}

	static float getRatioWeight(int level){
		if(level < 0) 
			throw new IllegalArgumentException("");
		return level < 6 ? weights[3 * level + 2] : weights[20];
	}
}
